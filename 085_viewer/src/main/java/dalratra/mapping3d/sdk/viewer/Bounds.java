package dalratra.mapping3d.sdk.viewer;

/**
 * An axis-aligned 2D or 3D extent in a coordinate reference system. A new Bounds is empty
 * (not valid) until coordinates are added or its extents are given.
 */
public class Bounds {

    /** The CRS code, or null when unknown. */
    public String crs;

    /** The minimum X value. */
    public double minX;

    /** The minimum Y value. */
    public double minY;

    /** The minimum Z value; meaningful only when is3D is set. */
    public double minZ;

    /** The maximum X value. */
    public double maxX;

    /** The maximum Y value. */
    public double maxY;

    /** The maximum Z value; meaningful only when is3D is set. */
    public double maxZ;

    /** Whether the Z range is meaningful. */
    public boolean is3D;

    /** Whether the extents hold anything; false for empty bounds. */
    public boolean valid;

    /**
     * Creates empty bounds in a CRS.
     */
    public Bounds(String crs) {
        this.crs = crs;
    }

    /**
     * Creates valid 2D bounds from the given extents, taken as given.
     */
    public static Bounds fromXY(String crs, double minX, double minY, double maxX, double maxY) {
        Bounds bounds = new Bounds(crs);
        bounds.minX = minX;
        bounds.minY = minY;
        bounds.maxX = maxX;
        bounds.maxY = maxY;
        bounds.valid = true;
        return bounds;
    }

    /**
     * Creates valid 3D bounds from the given extents, taken as given.
     */
    public static Bounds fromXYZ(String crs, double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        Bounds bounds = fromXY(crs, minX, minY, maxX, maxY);
        bounds.minZ = minZ;
        bounds.maxZ = maxZ;
        bounds.is3D = true;
        return bounds;
    }

    /**
     * Extends the bounds with a coordinate. The first coordinate added to empty bounds sets the
     * extents, the CRS when none is set, and whether the bounds are 3D; the Z range then grows
     * only with 3D coordinates. A null coordinate is skipped.
     */
    public void add(Coordinate coordinate) {
        if (coordinate == null)
            return;
        /* First coordinate: the extents become the point. */
        if (!valid) {
            if (crs == null)
                crs = coordinate.crs;
            minX = maxX = coordinate.x;
            minY = maxY = coordinate.y;
            is3D = coordinate.is3D;
            minZ = maxZ = is3D ? coordinate.z : 0.0;
            valid = true;
            return;
        }
        /* Later coordinates: grow each range. */
        minX = Math.min(minX, coordinate.x);
        maxX = Math.max(maxX, coordinate.x);
        minY = Math.min(minY, coordinate.y);
        maxY = Math.max(maxY, coordinate.y);
        if (is3D && coordinate.is3D) {
            minZ = Math.min(minZ, coordinate.z);
            maxZ = Math.max(maxZ, coordinate.z);
        }
    }

    @Override
    public String toString() {
        if (!valid)
            return "Bounds[" + crs + ";empty]";
        return "Bounds[" + crs + ";" + minX + "," + minY + (is3D ? "," + minZ : "") + " - " + maxX + "," + maxY + (is3D ? "," + maxZ : "") + "]";
    }
}
