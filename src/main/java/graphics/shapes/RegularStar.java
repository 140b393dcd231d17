/*
 * Builds a closed star of 2·nbSides vertices evenly spaced in angle, starting with an outer point
 * above the centre. Even steps use rOut and odd steps use rInt, so tips and notches alternate.
 */
package graphics.shapes;

import java.util.List;

public class RegularStar extends PolyLine {
    public RegularStar(String name, int cx, int cy, int rInt, int rOut, int nbSides) {
        super(name, true);
        List<Integer> points = getCoordinates();
        points.add(cx);
        points.add(cy - rOut);
        double alpha = 2 * Math.PI / (2 * nbSides);
        for (int i = 1; i < 2 * nbSides; i++) {
            double angle = -Math.PI / 2 + i * alpha;
            int radius = i % 2 == 0 ? rOut : rInt;
            points.add((int) (cx + radius * Math.cos(angle)));
            points.add((int) (cy + radius * Math.sin(angle)));
        }
    }
}
