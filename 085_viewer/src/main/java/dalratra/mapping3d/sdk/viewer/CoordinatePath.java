package dalratra.mapping3d.sdk.viewer;

/**
 * A multi-part geometry: the parts of a multi-line, or the rings of an area (the first ring the
 * outer one).
 */
public class CoordinatePath {

    /** The CRS of points that carry none of their own, or null. */
    public String crs;

    /** The parts in order. */
    public AList<CoordinatePart> parts = new AList<CoordinatePart>("CL");

    /**
     * Creates an empty path.
     */
    public CoordinatePath() {
    }

    /**
     * Gets the bounds of all points of all parts, in the path's CRS (else the first point's);
     * empty (not valid) bounds when there are no points.
     */
    public Bounds getBounds() {
        Bounds bounds = new Bounds(crs);
        for (int i = 0; i < parts.size(); i++) {
            CoordinatePart part = parts.get(i);
            /* Step: a missing part adds nothing. */
            if (part == null)
                continue;
            for (int j = 0; j < part.points.size(); j++)
                bounds.add(part.points.get(j));
        }
        return bounds;
    }
}
