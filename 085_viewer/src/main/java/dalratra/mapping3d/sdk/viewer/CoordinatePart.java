package dalratra.mapping3d.sdk.viewer;

/**
 * One connected run of coordinates: a line string, or one ring of an area.
 */
public class CoordinatePart {

    /** The CRS of points that carry none of their own, or null. */
    public String crs;

    /** The points in order. */
    public AList<Coordinate> points = new AList<Coordinate>("C");

    /**
     * Creates an empty part.
     */
    public CoordinatePart() {
    }

    /**
     * Creates a straight line between two points.
     */
    public static CoordinatePart createLine(Coordinate from, Coordinate to) {
        CoordinatePart part = new CoordinatePart();
        part.points.add(from);
        part.points.add(to);
        return part;
    }
}
