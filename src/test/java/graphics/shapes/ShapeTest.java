/*
 * Checks how shapes render to SVG and record animation: toSVG draws the first saved state,
 * toAnimation groups saved states by turn, PolyLine saves and loads its coordinates, and regular
 * polygons and stars place their first vertex. Ids are reset before each test, so the shapes in a
 * test get ids ending in 0, 1, 2 and so on, in the order they are built.
 */
package graphics.shapes;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ShapeTest {

    /**
     * The id counter is shared by all shapes, so without this reset the expected ids would depend
     * on which tests ran before.
     */
    @BeforeEach
    void resetIds() {
        Shape.resetIds();
    }

    @Test
    void toSVGDrawsTheFirstKeyframeOfEachShape() {
        Oval oval = new Oval("oval", 1, 2, 3, 4);
        // The changes made after this save must not show, so the SVG still has cx 1 and a white
        // fill.
        oval.saveState(2);
        oval.setCx(50);
        oval.setFillColor("red");
        assertEquals("<ellipse cx=\"1\" cy=\"2\" rx=\"3\" ry=\"4\" id=\"oval0\" stroke=\"black\" stroke-width=\"1\" fill=\"white\" opacity=\"1.00\" />",
                oval.toSVG());

        Text text = new Text("text", 5, 6, "hello", "serif", 12);
        // Left and top alignment come out as text-anchor start and dominant-baseline hanging, and
        // the text sits on its own line between the tags.
        text.setHorizontalLeftAlign();
        text.setVerticalTopAlign();
        assertEquals("<text x=\"5\" y=\"6\" dominant-baseline=\"hanging\" text-anchor=\"start\" font-family=\"serif\" font-size=\"12\" id=\"text1\""
                + " stroke=\"black\" stroke-width=\"1\" fill=\"black\" opacity=\"1.00\" >\nhello\n</text>", text.toSVG());

        // The flat coordinate list 1, 2, 3, 4 becomes the point pairs "1 2, 3 4".
        assertEquals("<polyline points=\"1 2, 3 4\" id=\"line2\" stroke=\"black\" stroke-width=\"1\" fill=\"white\" opacity=\"1.00\" />",
                new PolyLine("line", false, 1, 2, 3, 4).toSVG());
        Triangle triangle = new Triangle("triangle", 0, 0, 4, 0, 0, 3);
        // Opacity is always printed with two decimals, so 0.5 becomes "0.50".
        triangle.setOpacity(0.5);
        assertEquals("<polygon points=\"0 0, 4 0, 0 3\" id=\"triangle3\" stroke=\"black\" stroke-width=\"1\" fill=\"white\" opacity=\"0.50\" />",
                triangle.toSVG());
    }

    /**
     * Builds one element of the toAnimation list: a map from the offset within a turn to the
     * attributes set at that offset.
     */
    static Map<Double, Map<String, Object>> at(double offset, Map<String, Object> changes) {
        Map<Double, Map<String, Object>> step = new HashMap<>();
        step.put(offset, changes);
        return step;
    }

    @Test
    void toAnimationKeepsTheChangesOfEachTurn() {
        Oval oval = new Oval("oval", 1, 2, 3, 4);
        oval.saveState(1);
        // The full attribute map saved at turn 1 is copied now, because turn 1's entry at offset
        // 0.0 must hold every attribute.
        Map<String, Object> first = new HashMap<>(oval.getKeyframes().get(1.0));
        oval.saveState(1.5);
        oval.saveState(2);
        oval.setCx(9);
        oval.setOpacity(0.5);
        oval.saveState(4);

        Map<Double, Map<String, Object>> turn1 = at(0.0, first);
        turn1.put(0.5, Map.of());
        // The saves at turns 1, 1.5, 2 and 4 give list index 0 for turn 1, with the full state at
        // 0.0 and an empty map at 0.5. Turn 2 saved no changes and gives an empty map, turn 3 was
        // never saved and gives null, and turn 4 holds only cx and opacity.
        assertEquals(Arrays.asList(turn1, Map.of(), null, at(0.0, Map.of("cx", 9, "opacity", 0.5))), oval.toAnimation());

        // A shape first saved at turn 3 is whole at turn 1
        Oval late = new Oval("late", 1, 2, 3, 4);
        // A shape first saved at turn 3 gives its full state at turn 1, null at turn 2 and an
        // empty map at turn 3.
        late.saveState(3);
        assertEquals(Arrays.asList(at(0.0, late.getKeyframes().get(3.0)), null, Map.of()), late.toAnimation());
        // A shape never saved is saved at turn 1
        assertEquals(1, new Oval("never", 1, 2, 3, 4).toAnimation().size());
    }

    @Test
    void polyLineCoordinatesAreSavedAndLoadedBack() {
        PolyLine line = new PolyLine("line", false, 1, -2, 30, 4);
        line.saveState(1);
        // The list is replaced after the save, so the assertion shows that loadState restores the
        // saved list, negative value included.
        line.setCoordinates(List.of(0, 0));
        line.loadState(1);
        assertEquals(List.of(1, -2, 30, 4), line.getCoordinates());
    }

    @Test
    void regularShapesStartStraightAboveTheirCenter() {
        // With radius 10 and 4 sides, the vertices run from (0, -10), above the centre in SVG's
        // downward y, round to (-10, 0).
        assertEquals(List.of(0, -10, 10, 0, 0, 10, -10, 0), new RegularPolygon("square", 0, 0, 10, 4).getCoordinates());
        // A star with 2 points has 4 vertices, which alternate between distance 10 and distance 5
        // from the centre, starting with 10.
        assertEquals(List.of(0, -10, 5, 0, 0, 10, -5, 0), new RegularStar("star", 0, 0, 5, 10, 2).getCoordinates());
    }
}
