/*
 * Represents an open or closed series of points as a flat integer list that alternates x and y,
 * rendered as an SVG polyline or polygon. The list is saved into keyframes as one text value,
 * which loadCoordinates parses back. The same text is the points attribute of the SVG output.
 */
package graphics.shapes;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class PolyLine extends Shape {
    private boolean closed;
    private List<Integer> coordinates;

    public PolyLine(String name, boolean closed, Integer... coordinates) {
        super(name);
        this.closed = closed;
        // Subclasses pass no coordinates here and then append to this list through getCoordinates,
        // which returns the field itself.
        this.coordinates = Arrays.stream(coordinates).collect(Collectors.toList());
    }

    public boolean isClosed() {
        return closed;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    public List<Integer> getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(List<Integer> coordinates) {
        this.coordinates = coordinates;
    }

    @Override
    public void saveState(double turn) {
        super.saveState(turn);
        saveCoordinates(turn);
    }

    @Override
    public void loadState(double turn) {
        super.loadState(turn);
        loadCoordinates(turn);
    }

    private String getCoordinatesStr() {
        StringBuilder sb = new StringBuilder();
        // Counts the values already followed by a separator. An even count closes an x and gets a
        // space, and an odd count closes a pair and gets a comma, so 1, 2, 3, 4 becomes "1 2, 3
        // 4".
        int i = 0;
        for (int coordinate : coordinates) {
            sb.append(coordinate);
            if (i != coordinates.size() - 1) {
                sb.append(i % 2 == 0 ? " " : ", ");
                i++;
            }
        }
        return sb.toString();
    }

    private void saveCoordinates(double turn) {
        addKeyFrame(turn, "coordinates", getCoordinatesStr());
    }

    private void loadCoordinates(double turn) {
        String coords = (String) getKeyFrame(turn, "coordinates");
        if (coords != null) {
            // The pattern ",? " splits on both kinds of separator, turning "1 2, 3 4" back into 1,
            // 2, 3, 4.
            List<Integer> coordinates = Arrays
                    .stream(coords.split(",? "))
                    .map(Integer::parseInt)
                    .collect(Collectors.toList());
            setCoordinates(coordinates);
        }
    }

    @Override
    public String tagSVG() {
        return closed ? "polygon" : "polyline";
    }

    @Override
    public String attributesSVG() {
        return String.format("points=\"%s\"", getCoordinatesStr());
    }
}
