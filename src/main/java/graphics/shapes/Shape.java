/*
 * Holds the state every drawable shape has (name, numeric id, transforms, colours, stroke width,
 * opacity) plus a per-turn keyframe store. saveState and loadState, extended by subclasses, copy
 * the current fields into or back out of one turn's map through addKeyFrame and getKeyFrame. toSVG
 * restores the earliest saved turn, then asks the subclass for its tag, attributes and content.
 * toAnimation reads the same keyframes sorted by turn and keeps only the values that changed
 * between consecutive entries.
 */
package graphics.shapes;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public abstract class Shape {
    /**
     * Shared by all shapes, and each constructor takes the next value, so ids stay unique until
     * resetIds restarts the count at 0.
     */
    private static int lastId;

    private String name;
    private int id;

    private int translateX;
    private int translateY;
    private double rotateZ;
    private double scaleX;
    private double scaleY;

    private String strokeColor;
    private int strokeWidth;
    private String fillColor;

    private double opacity;

    /**
     * Maps a turn to the attribute values saved at it. Turns match by exact double equality, so
     * 2.0 and 2.0000001 are separate keyframes.
     */
    private Map<Double, Map<String, Object>> keyframes;

    Shape(String name) {
        this.name = name;
        this.id = lastId++;
        this.strokeColor = "black";
        this.strokeWidth = 1;
        this.fillColor = "white";
        this.opacity = 1;
        this.keyframes = new HashMap<>();
        this.translateX = 0;
        this.translateY = 0;
        this.rotateZ = 0;
        this.scaleX = 1;
        this.scaleY = 1;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getId() {
        return id;
    }

    /**
     * Only affects shapes created afterwards; existing shapes keep their ids, so later shapes can
     * repeat them.
     */
    public static void resetIds() {
        lastId = 0;
    }

    public int getTranslateX() {
        return translateX;
    }

    public void setTranslateX(int translateX) {
        this.translateX = translateX;
    }

    public int getTranslateY() {
        return translateY;
    }

    public void setTranslateY(int translateY) {
        this.translateY = translateY;
    }

    public double getRotateZ() {
        return rotateZ;
    }

    public void setRotateZ(double rotateZ) {
        this.rotateZ = rotateZ;
    }

    public double getScaleX() {
        return scaleX;
    }

    public void setScaleX(double scaleX) {
        this.scaleX = scaleX;
    }

    public double getScaleY() {
        return scaleY;
    }

    public void setScaleY(double scaleY) {
        this.scaleY = scaleY;
    }

    public String getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(String strokeColor) {
        this.strokeColor = strokeColor;
    }

    public int getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public String getFillColor() {
        return fillColor;
    }

    public void setFillColor(String fillColor) {
        this.fillColor = fillColor;
    }

    public double getOpacity() {
        return opacity;
    }

    public void setOpacity(double opacity) {
        this.opacity = opacity;
    }

    public void saveState(double turn) {
        saveTranslate(turn);
        saveRotate(turn);
        saveScale(turn);
        saveOpacity(turn);
        saveFillAndStroke(turn);
    }

    public void loadState(double turn) {
        loadTranslate(turn);
        loadRotate(turn);
        loadScale(turn);
        loadOpacity(turn);
        loadFillAndStroke(turn);
    }

    private void saveTranslate(double turn) {
        addKeyFrame(turn, "translateX", getTranslateX());
        addKeyFrame(turn, "translateY", getTranslateY());
    }

    private void loadTranslate(double turn) {
        Integer tx = (Integer) getKeyFrame(turn, "translateX");
        if (tx != null) {
            setTranslateX(tx);
        }
        Integer ty = (Integer) getKeyFrame(turn, "translateY");
        if (ty != null) {
            setTranslateY(ty);
        }
    }

    private void saveRotate(double turn) {
        addKeyFrame(turn, "rotateZ", getRotateZ());
    }

    private void loadRotate(double turn) {
        Double rz = (Double) getKeyFrame(turn, "rotateZ");
        if (rz != null) {
            setRotateZ(rz);
        }
    }

    private void saveScale(double turn) {
        addKeyFrame(turn, "scaleX", getScaleX());
        addKeyFrame(turn, "scaleY", getScaleY());
    }

    private void loadScale(double turn) {
        Double sx = (Double) getKeyFrame(turn, "scaleX");
        if (sx != null) {
            setScaleX(sx);
        }
        Double sy = (Double) getKeyFrame(turn, "scaleY");
        if (sy != null) {
            setScaleY(sy);
        }
    }

    private void saveFillAndStroke(double turn) {
        // Colours are stored wrapped in double quote characters, and loadFillAndStroke strips the
        // first and last character to undo this.
        addKeyFrame(turn, "fill", '"' + getFillColor() + '"');
        addKeyFrame(turn, "stroke", '"' + getStrokeColor() + '"');
        addKeyFrame(turn, "strokeWidth", getStrokeWidth());
    }

    private void loadFillAndStroke(double turn) {
        String cf = (String) getKeyFrame(turn, "fill");
        if (cf != null) {
            setFillColor(cf.substring(1, cf.length() - 1));
        }
        String cs = (String) getKeyFrame(turn, "stroke");
        if (cs != null) {
            setStrokeColor(cs.substring(1, cs.length() - 1));
        }
        Integer sw = (Integer) getKeyFrame(turn, "strokeWidth");
        if (sw != null) {
            setStrokeWidth(sw);
        }
    }

    private void saveOpacity(double turn) {
        addKeyFrame(turn, "opacity", getOpacity());
    }

    private void loadOpacity(double turn) {
        Double op = (Double) getKeyFrame(turn, "opacity");
        if (op != null) {
            setOpacity(op);
        }
    }

    public Map<Double, Map<String, Object>> getKeyframes() {
        return keyframes;
    }

    protected void addKeyFrame(double turn, String attributeName, Object value) {
        keyframes.computeIfAbsent(turn, s -> new HashMap<>())
                .put(attributeName, value);
    }

    protected Object getKeyFrame(double turn, String attributeName) {
        try {
            // Returns null when the turn has no keyframe, because the chained get throws and the
            // exception is caught. It also returns null when the turn lacks this attribute, and
            // callers treat null as "keep the current value".
            return keyframes.get(turn).get(attributeName);
        } catch (NullPointerException e) {
            return null;
        }
    }

    public abstract String tagSVG();

    public abstract String attributesSVG();

    public String getContent() {
        return null;
    }

    public String toSVG() {
        // Restores the earliest saved turn before writing, so the markup shows the starting state;
        // this also overwrites the shape's current fields.
        Optional<Double> firstTurn = getKeyframes()
                .keySet().stream()
                .min(Double::compare);
        if (firstTurn.isPresent()) {
            loadState(firstTurn.get());
        }
        String tag = tagSVG();
        String attributes = attributesSVG();
        StringBuilder sb = new StringBuilder();
        // Locale.US keeps a decimal point in the opacity whatever the default locale, so 0.5
        // becomes 0.50. The id is the name followed by the number, so oval with id 3 gives oval3.
        sb.append(String.format(Locale.US, "<%s %s id=\"%s\" stroke=\"%s\" stroke-width=\"%d\" fill=\"%s\" opacity=\"%.2f\" ",
                tag,
                attributes,
                getName() + getId(),
                getStrokeColor(),
                getStrokeWidth(),
                getFillColor(),
                getOpacity()
        ));
        String content = getContent();
        if (content == null) {
            sb.append("/>");
        } else {
            sb.append(">\n");
            sb.append(content + "\n");
            sb.append(String.format("</%s>", tag));
        }
        return sb.toString();
    }

    public List<Map<Double, Map<String, Object>>> toAnimation() {
        // With no keyframes, the current state is saved at turn 1.0, so there is always a first
        // entry to remove below; that keyframe remains afterwards.
        if (keyframes.size() == 0) {
            saveState(1.0);
        }
        List<Map.Entry<Double, Map<String, Object>>> entries = keyframes
                .entrySet()
                .stream()
                .sorted(Comparator.comparingDouble(Map.Entry::getKey))
                .collect(Collectors.toList());
        // Each element stands for one whole turn and maps a fractional offset within it to the
        // attributes that changed. Null marks a turn with no keyframe. When the first turn is 1 or
        // more, index n-1 holds turn n.
        LinkedList<Map<Double, Map<String, Object>>> animations = new LinkedList<>();
        Map.Entry<Double, Map<String, Object>> firstEntry = entries.remove(0);
        double currentTurn = firstEntry.getKey();
        int currentTurnRound = (int) currentTurn;
        Map<Double, Map<String, Object>> prunedKeys = new HashMap<>();
        animations.add(prunedKeys);
        // The first entry is kept whole at offset 0.0, giving the full starting state that later
        // entries are compared against.
        prunedKeys.put(0.0, firstEntry.getValue());
        // Example: a first keyframe at 3.5 adds null for turn 2, then {0.5: empty map} for turn 3,
        // giving [{0.0: full state}, null, {0.5: {}}]. A first keyframe at 1.25 instead adds the
        // key 0.25 with an empty map to the first element.
        if (currentTurn != 1.0 && currentTurnRound != 1) {
            if (animations.size() == 0) {
                animations.add(null);
            }
            for (int i = 2; i < currentTurnRound; i++) {
                animations.add(null);
            }
            prunedKeys = new HashMap<>();
            if (currentTurn != currentTurnRound) {
                prunedKeys.put(currentTurn - currentTurnRound, new HashMap<>());
            }
            animations.add(prunedKeys);
        } else if (currentTurn != 1.0) {
            if (animations.size() == 0) {
                animations.add(prunedKeys);
            }
            prunedKeys.put(currentTurn - currentTurnRound, new HashMap<>());
        }
        Map.Entry<Double, Map<String, Object>> lastEntry = firstEntry;
        for (Map.Entry<Double, Map<String, Object>> entry : entries) {
            double turn = entry.getKey();
            int turnRound = (int) turn;
            // Moving to a later whole turn adds null for each skipped turn and then a fresh map.
            // For example, current turn 1 and next entry 4.0 add null, null and then a map.
            if (currentTurnRound < turnRound) {
                while (currentTurnRound < turnRound - 1) {
                    currentTurnRound++;
                    animations.add(null);
                }
                currentTurnRound++;
                prunedKeys = new HashMap<>();
                animations.add(prunedKeys);
            }
            Map<String, Object> state = entry.getValue();
            Map.Entry<Double, Map<String, Object>> finalLastEntry = lastEntry;
            HashMap<String, Object> prunedState = new HashMap<>();
            // Keeps only the attributes whose value differs, by equals, from the previous
            // keyframe. For example, cx going from 10 to 20 keeps cx=20 and drops the unchanged
            // attributes.
            state.entrySet().stream().filter(entry2 -> {
                String attribute = entry2.getKey();
                Object value = entry2.getValue();
                return !finalLastEntry.getValue().get(attribute).equals(value);
            }).forEach(entry2 -> {
                String attribute = entry2.getKey();
                Object value = entry2.getValue();
                prunedState.put(attribute, value);
            });
            // A whole turn with no change records nothing, so its element stays an empty map
            // rather than null. A fractional turn is always recorded, keyed by its offset, such as
            // 0.5 for 2.5.
            if (!prunedState.isEmpty() || turn != turnRound) {
                prunedKeys.put(turn - turnRound, prunedState);
            }
            lastEntry = entry;
        }
        return animations;
    }
}
