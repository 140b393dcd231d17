/*
 * Models an SVG ellipse from an integer centre (cx, cy) and radii (rx, ry), built on the shared
 * Shape state. saveState and loadState extend the base keyframe handling by adding these four
 * values under the keys "cx", "cy", "rx" and "ry" in the same per-turn map. tagSVG and
 * attributesSVG supply the element name and geometry, and Shape.toSVG wraps them with the id,
 * stroke, fill and opacity.
 */
package graphics.shapes;

public class Oval extends Shape {
    int cx;
    int cy;
    int rx;
    int ry;

    public Oval(String name, int cx, int cy, int rx, int ry) {
        super(name);
        this.cx = cx;
        this.cy = cy;
        this.rx = rx;
        this.ry = ry;
    }

    public int getCx() {
        return cx;
    }

    public void setCx(int cx) {
        this.cx = cx;
    }

    public int getCy() {
        return cy;
    }

    public void setCy(int cy) {
        this.cy = cy;
    }

    public int getRx() {
        return rx;
    }

    public void setRx(int rx) {
        this.rx = rx;
    }

    public int getRy() {
        return ry;
    }

    public void setRy(int ry) {
        this.ry = ry;
    }

    @Override
    public void saveState(double turn) {
        super.saveState(turn);
        saveCenter(turn);
        saveRadius(turn);
    }

    @Override
    public void loadState(double turn) {
        // Each field is overwritten only if the turn holds a value for it, so a missing key leaves
        // the current value untouched.
        super.loadState(turn);
        loadCenter(turn);
        loadRadius(turn);
    }

    private void saveCenter(double turn) {
        addKeyFrame(turn, "cx", getCx());
        addKeyFrame(turn, "cy", getCy());
    }

    private void saveRadius(double turn) {
        addKeyFrame(turn, "rx", getRx());
        addKeyFrame(turn, "ry", getRy());
    }

    private void loadCenter(double turn) {
        Integer cx = (Integer) getKeyFrame(turn, "cx");
        if (cx != null) {
            setCx(cx);
        }
        Integer cy = (Integer) getKeyFrame(turn, "cy");
        if (cy != null) {
            setCy(cy);
        }
    }

    private void loadRadius(double turn) {
        Integer rx = (Integer) getKeyFrame(turn, "rx");
        if (rx != null) {
            setRx(rx);
        }
        Integer ry = (Integer) getKeyFrame(turn, "ry");
        if (ry != null) {
            setRy(ry);
        }
    }

    @Override
    public String tagSVG() {
        return "ellipse";
    }

    @Override
    public String attributesSVG() {
        // For example, centre (50, 40) with radii 20 and 10 gives cx="50" cy="40" rx="20" ry="10".
        return String.format("cx=\"%d\" cy=\"%d\" rx=\"%d\" ry=\"%d\"", cx, cy, rx, ry);
    }


}
