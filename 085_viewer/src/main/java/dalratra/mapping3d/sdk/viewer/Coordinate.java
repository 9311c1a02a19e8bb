package dalratra.mapping3d.sdk.viewer;

/**
 * A 2D or 3D position in a coordinate reference system. For geographic systems x is the longitude
 * and y the latitude.
 */
public class Coordinate {

    /** The CRS code (see Constants.CRS_WGS84), or null when unknown. */
    public String crs;

    /** The X value (longitude in geographic systems). */
    public double x;

    /** The Y value (latitude in geographic systems). */
    public double y;

    /** The Z value; meaningful only when is3D is set. */
    public double z;

    /** Whether the coordinate has a Z value. */
    public boolean is3D;

    /**
     * Creates a coordinate.
     */
    public Coordinate(String crs, double x, double y, double z, boolean is3D) {
        this.crs = crs;
        this.x = x;
        this.y = y;
        this.z = z;
        this.is3D = is3D;
    }

    /**
     * Creates a 2D coordinate.
     */
    public static Coordinate fromXY(String crs, double x, double y) {
        return new Coordinate(crs, x, y, 0.0, false);
    }

    /**
     * Creates a 3D coordinate.
     */
    public static Coordinate fromXYZ(String crs, double x, double y, double z) {
        return new Coordinate(crs, x, y, z, true);
    }

    @Override
    public String toString() {
        return "Coordinate[" + crs + ";" + x + "," + y + (is3D ? "," + z : "") + "]";
    }
}
