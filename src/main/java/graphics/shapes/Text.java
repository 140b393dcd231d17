/*
 * Describes an SVG text element at (x, y) with font and alignment settings; its string becomes the
 * element's inner content through getContent. saveState and loadState add text, position, font and
 * alignment keys to the shared per-turn keyframes after the base attributes.
 */
package graphics.shapes;

public class Text extends Shape {
    private int x;
    private int y;
    private String text;
    private String fontFamilly;
    private int fontSize;
    private String horizontalAlign;
    private String verticalAlign;

    public Text(String name, int x, int y, String text, String fontFamilly, int fontSize) {
        // Centred on both axes by default.
        this(name, x, y, text, fontFamilly, fontSize, "middle", "middle");
    }

    public Text(String name, int x, int y, String text, String fontFamilly, int fontSize, String horizontalAlign,
                String verticalAlign) {
        super(name);
        this.text = text;
        this.x = x;
        this.y = y;
        this.fontSize = fontSize;
        this.fontFamilly = fontFamilly;
        this.horizontalAlign = horizontalAlign;
        this.verticalAlign = verticalAlign;
        // Runs after the Shape constructor has set a white fill, so text is drawn black unless
        // changed.
        setFillColor("black");
    }

    @Override
    public void saveState(double turn) {
        super.saveState(turn);
        saveText(turn);
        savePoint(turn);
        saveFont(turn);
        saveAlign(turn);
    }

    @Override
    public void loadState(double turn) {
        super.loadState(turn);
        loadText(turn);
        // Base attributes are restored first, then each Text field only where the turn holds a
        // value for it.
        loadPoint(turn);
        loadFont(turn);
        loadAlign(turn);
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getFontFamilly() {
        return fontFamilly;
    }

    public void setFontFamilly(String fontFamilly) {
        this.fontFamilly = fontFamilly;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public String getHorizontalAlign() {
        return horizontalAlign;
    }

    public void setHorizontalAlign(String horizontalAlign) {
        this.horizontalAlign = horizontalAlign;
    }

    /**
     * These presets write the SVG text-anchor values start, middle or end.
     */
    public void setHorizontalLeftAlign() {
        horizontalAlign = "start";
    }

    public void setHorizontalCenterAlign() {
        horizontalAlign = "middle";
    }

    public void setHorizontalRightAlign() {
        horizontalAlign = "end";
    }

    public String getVerticalAlign() {
        return verticalAlign;
    }

    public void setVerticalAlign(String verticalAlign) {
        this.verticalAlign = verticalAlign;
    }

    /**
     * These presets write the SVG dominant-baseline values hanging, middle or baseline.
     */
    public void setVerticalTopAlign() {
        verticalAlign = "hanging";
    }

    public void setVerticalCenterAlign() {
        verticalAlign = "middle";
    }

    public void setVerticalBottomAlign() {
        verticalAlign = "baseline";
    }

    private void saveText(double turn) {
        addKeyFrame(turn, "text", getText());
    }

    private void loadText(double turn) {
        String text = (String) getKeyFrame(turn, "text");
        if (text != null) {
            setText(text);
        }
    }

    private void savePoint(double turn) {
        addKeyFrame(turn, "x", getX());
        addKeyFrame(turn, "y", getY());
    }

    private void loadPoint(double turn) {
        Integer x = (Integer) getKeyFrame(turn, "x");
        if (x != null) {
            setX(x);
        }
        Integer y = (Integer) getKeyFrame(turn, "y");
        if (y != null) {
            setY(y);
        }
    }

    private void saveFont(double turn) {
        // The family is stored wrapped in double quote characters, like the base colours, and
        // loadFont strips the first and last character to undo it.
        addKeyFrame(turn, "fontFamilly", '"' + getFontFamilly() + '"');
        addKeyFrame(turn, "fontSize", getFontSize());
    }

    private void loadFont(double turn) {
        String ff = (String) getKeyFrame(turn, "fontFamilly");
        if (ff != null) {
            setFontFamilly(ff.substring(1, ff.length() - 1));
        }
        Integer fs = (Integer) getKeyFrame(turn, "fontSize");
        if (fs != null) {
            setFontSize(fs);
        }
    }

    private void saveAlign(double turn) {
        // The keys use the SVG attribute names. Unlike the family, these values get no added
        // quotes, so loadAlign restores them directly.
        addKeyFrame(turn, "text-anchor", getHorizontalAlign());
        addKeyFrame(turn, "dominant-baseline", getVerticalAlign());
    }

    private void loadAlign(double turn) {
        String ta = (String) getKeyFrame(turn, "text-anchor");
        if (ta != null) {
            setHorizontalAlign(ta);
        }
        String db = (String) getKeyFrame(turn, "dominant-baseline");
        if (db != null) {
            setVerticalAlign(db);
        }
    }

    @Override
    public String tagSVG() {
        return "text";
    }

    @Override
    public String attributesSVG() {
        // The family is written as held in the field, without the quotes saveFont adds; for
        // example, Arial at size 12 yields font-family="Arial" font-size="12".
        return String.format("x=\"%d\" y=\"%d\" dominant-baseline=\"%s\" text-anchor=\"%s\" font-family=\"%s\" font-size=\"%d\"",
                x,
                y,
                verticalAlign,
                horizontalAlign,
                fontFamilly,
                fontSize
        );
    }

    @Override
    public String getContent() {
        // Non-null text makes toSVG write an opening tag, the text on its own line and a closing
        // text tag; null text gives a self-closing element.
        return text;
    }
}
