/*
 * Builds a closed polygon whose nbEdges vertices lie evenly on a circle, starting straight above
 * the centre and stepping 2π/nbEdges each time, with coordinates truncated to int.
 */
package graphics.shapes;

import java.util.List;

public class RegularPolygon extends PolyLine {
    public RegularPolygon(String name, int cx, int cy, int radius, int nbEdges) {
        super(name, true);
        List<Integer> points = getCoordinates();
        points.add(cx);
        points.add(cy - radius);
        double alpha = 2 * Math.PI / nbEdges;
        for (int i = 1; i < nbEdges; i++) {
            double angle = -Math.PI / 2 + i * alpha;
            points.add((int) (cx + radius * Math.cos(angle)));
            points.add((int) (cy + radius * Math.sin(angle)));
        }
    }
}
