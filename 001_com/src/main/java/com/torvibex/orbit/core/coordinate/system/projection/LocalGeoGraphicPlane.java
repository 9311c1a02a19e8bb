package com.torvibex.orbit.core.coordinate.system.projection;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.CRSFactory;
import com.torvibex.orbit.core.coordinate.system.Ellipsoid;
import com.torvibex.orbit.core.coordinate.system.Operation;
import com.torvibex.orbit.core.coordinate.system.OperationMethod;
import com.torvibex.orbit.core.coordinate.system.Transform;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.tool.message.Message;

/**
 * A local metric plane around an origin: east and north metres from the origin, scaled with the
 * radii of curvature of the ellipsoid at the origin, and the height unchanged. Good for distances
 * and areas over a few kilometres. Local CRSs of planes are dynamic CRSs of the factory.
 */
public final class LocalGeoGraphicPlane extends OperationMethod {
    private final double lon0;
    private final double lat0;
    /** Geographic CRS of the origin, when the plane was made for a CRS. */
    private final CRS geographicCRS;
    /** CRS of the coordinates given to {@link #toMetric}. */
    private final String coordinateCRS;
    private double meterPerRadLon;
    private double meterPerRadLat;

    private LocalGeoGraphicPlane(double lon0, double lat0, CRS geographicCRS, String coordinateCRS) {
        super(0, "Local geographic plane", null);
        this.lon0 = lon0;
        this.lat0 = lat0;
        this.geographicCRS = geographicCRS;
        this.coordinateCRS = coordinateCRS;
        if (geographicCRS != null) setEllipsoid(geographicCRS.getEllipsoid());
    }

    /**
     * Creates the plane at a position given in a CRS (degrees for a geographic CRS).
     *
     * @throws IllegalArgumentException when the CRS cannot be found
     */
    public LocalGeoGraphicPlane(String crs, double x, double y) {
        this(origin(crs, x, y), crs);
    }

    private LocalGeoGraphicPlane(Object[] origin, String crs) {
        this((Double) origin[0], (Double) origin[1], (CRS) origin[2], crs);
    }

    private static Object[] origin(String crs, double x, double y) {
        CRS source = CRSFactory.getCRS(crs);
        if (source == null) throw new IllegalArgumentException("LocalGeoGraphicPlane : Unknown CRS '" + crs + "'");
        CRS geographic = geographicOf(source);
        Coord3dDouble c = new Coord3dDouble(x, y, 0);
        Transform.transformCRS(source, c, geographic, c);
        return new Object[]{Math.toRadians(c.getX()), Math.toRadians(c.getY()), geographic};
    }

    /** Gets the geographic CRS on the datum of a CRS. */
    private static CRS geographicOf(CRS crs) {
        CRS h = crs.getHorizontalComponent();
        if (h.isGeoGraphic()) return h;
        if (h.isProjectedType() && h.getBaseCRS() != null) return h.getBaseCRS();
        return CRS.getWGS84_2D();
    }

    private void setEllipsoid(Ellipsoid ellipsoid) {
        double a = ellipsoid.getA(), e2 = ellipsoid.getE2();
        double s = Math.sin(lat0);
        double w = 1 - e2 * s * s;
        this.meterPerRadLat = a * (1 - e2) / (w * Math.sqrt(w));
        this.meterPerRadLon = a / Math.sqrt(w) * Math.cos(lat0);
    }

    // ------------------------------------------------------------------ local CRSs

    /**
     * Creates the projected CRS of a plane on a geographic CRS (a projected CRS gives its base).
     *
     * @param description the name, or null for "LocalCRS:lon;lat" in degrees
     * @param lon0 longitude of the origin in radians
     * @param lat0 latitude of the origin in radians
     * @param register true to add the CRS to the dynamic CRSs of the factory
     */
    public static CRS createLocalCRS(String description, CRS baseCRS, double lon0, double lat0, boolean register) {
        CRS base = geographicOf(baseCRS);
        int code = CRSFactory.getNextDynamicCRSId();
        String name = description != null ? description : "LocalCRS:" + Math.toDegrees(lon0) + ";" + Math.toDegrees(lat0);
        LocalGeoGraphicPlane plane = new LocalGeoGraphicPlane(lon0, lat0, base, null);
        Operation projection = new Operation(0, name, Operation.TYPE_CONVERSION, code, base.getCode(), 0, plane);
        CRS crs = new CRS(code, name, base.getArea(), 6, 4400, null, base, projection, null);
        if (register) CRSFactory.addDynamicCRS(crs);
        return crs;
    }

    /** Creates the projected CRS of a plane whose origin is given in degrees, see {@link #createLocalCRS}. */
    public static CRS createDegLocalCRS(String description, CRS baseCRS, double lonDeg, double latDeg, boolean register) {
        return createLocalCRS(description, baseCRS, Math.toRadians(lonDeg), Math.toRadians(latDeg), register);
    }

    /** Removes a local CRS from the dynamic CRSs of the factory, with a message when verbose. */
    public static void dropLocalCRS(CRS crs, boolean verbose) {
        if (crs == null) return;
        CRSFactory.removeDynamicCRS(crs);
        if (verbose) Message.print("LocalGeoGraphicPlane", "Dropped local CRS " + crs.getCode());
    }

    /**
     * Creates and registers a local metric CRS centred on a coordinate given in a CRS, and returns
     * its code. Drop it with {@link #dropLocalCRS} after use.
     */
    public static String createMetricCRS(String crs, Coordinate center) {
        CRS source = CRSFactory.getCRS(crs);
        if (source == null) throw new IllegalArgumentException("LocalGeoGraphicPlane : Unknown CRS '" + crs + "'");
        CRS geographic = geographicOf(source);
        Coord3dDouble c = Coord3dDouble.fromCoordinate(center);
        Transform.transformCRS(source, c, geographic, c);
        return createLocalCRS(null, geographic, Math.toRadians(c.getX()), Math.toRadians(c.getY()), true).getStringCode();
    }

    /** Creates and registers a local metric CRS centred on a point, see {@link #createMetricCRS(String, Coordinate)}. */
    public static String createMetricCRS(String crs, OPoint3D center) {
        return createMetricCRS(crs, center.getCoordinate());
    }

    /** Creates and registers a local metric CRS around a coordinate, see {@link #createMetricCRS(String, Coordinate)}. */
    public static String getLocalCRS(String crs, Coordinate center) {
        return createMetricCRS(crs, center);
    }

    /**
     * Gets the bounds, in the CRS of a coordinate, of the square reaching a distance in metres
     * from it on every side (height unchanged).
     */
    public static CRSSpatialBounds getMetricBounds(CRSCoordinate coordinate, double distance) {
        String local = createMetricCRS(coordinate.getCRS(), coordinate.getCoordinate());
        try {
            Coord3dDouble c = coordinate.transformTo(local).getCoordinate();
            SpatialBounds bounds = SpatialBounds.fromXYZ(c.getX() - distance, c.getY() - distance, c.getZ(),
                    c.getX() + distance, c.getY() + distance, c.getZ());
            return new CRSSpatialBounds(local, bounds).transformTo(coordinate.getCRS());
        } finally {
            dropLocalCRS(CRSFactory.findCRS(local), false);
        }
    }

    /** Gets the distance in metres between two coordinates, in 3D or in X and Y. */
    public static double getMetricDistance(CRSCoordinate a, CRSCoordinate b, boolean is3D) {
        String local = createMetricCRS(a.getCRS(), a.getCoordinate());
        try {
            Coord3dDouble pa = a.transformTo(local).getCoordinate(), pb = b.transformTo(local).getCoordinate();
            return is3D ? CoordinateUtils.distance3D(pa, pb) : CoordinateUtils.distance2D(pa, pb);
        } finally {
            dropLocalCRS(CRSFactory.findCRS(local), false);
        }
    }

    // ------------------------------------------------------------------ plane

    /** Gets the longitude of the origin in radians. */
    public double getLon0() {
        return lon0;
    }

    /** Gets the latitude of the origin in radians. */
    public double getLat0() {
        return lat0;
    }

    /** Gets the metres of a radian of longitude at the origin. */
    public double getMeterPerRadLon() {
        return meterPerRadLon;
    }

    /** Gets the metres of a radian of latitude at the origin. */
    public double getMeterPerRadLat() {
        return meterPerRadLat;
    }

    /** Gets the metres of a degree of longitude at the origin. */
    public double getMeterPerDegLon() {
        return meterPerRadLon * Math.PI / 180.0;
    }

    /** Gets the metres of a degree of latitude at the origin. */
    public double getMeterPerDegLat() {
        return meterPerRadLat * Math.PI / 180.0;
    }

    /**
     * Converts a coordinate of the CRS the plane was made for into plane metres.
     *
     * @throws IllegalStateException for a plane made without a CRS
     */
    public Coord3dDouble toMetric(Coordinate coordinate) {
        if (geographicCRS == null || coordinateCRS == null) {
            throw new IllegalStateException("LocalGeoGraphicPlane : The plane was not made for a CRS");
        }
        Coord3dDouble c = Coord3dDouble.fromCoordinate(coordinate);
        Transform.transformCRS(CRSFactory.getCRS(coordinateCRS), c, geographicCRS, c);
        return new Coord3dDouble((Math.toRadians(c.getX()) - lon0) * meterPerRadLon, (Math.toRadians(c.getY()) - lat0) * meterPerRadLat, c.getZ());
    }

    @Override
    public void initialize(Operation operation) {
        CRS crs = operation.getSourceCRS() != null ? operation.getSourceCRS() : operation.getTargetCRS();
        if (crs == null || crs.getEllipsoid() == null) {
            throw new IllegalArgumentException("LocalGeoGraphicPlane : No ellipsoid for " + operation);
        }
        setEllipsoid(crs.getEllipsoid());
    }

    @Override
    public void forward(CRS source, Coordinate input, CRS target, Coordinate output) {
        double x = Math.IEEEremainder(input.getX() - lon0, 2 * Math.PI) * meterPerRadLon;
        double y = (input.getY() - lat0) * meterPerRadLat;
        double z = input.getZ();
        output.setX(x);
        output.setY(y);
        output.setZ(z);
    }

    @Override
    public void reverse(CRS source, Coordinate output, CRS target, Coordinate input) {
        double lon = lon0 + input.getX() / meterPerRadLon;
        double lat = lat0 + input.getY() / meterPerRadLat;
        double z = input.getZ();
        output.setX(lon);
        output.setY(lat);
        output.setZ(z);
    }

    @Override
    public String toString() {
        return "LocalGeoGraphicPlane[lon0=" + Math.toDegrees(lon0) + ",lat0=" + Math.toDegrees(lat0) + "]";
    }

    /**
     * Converts plane metres into a coordinate of the CRS the plane was made for.
     *
     * @throws IllegalStateException for a plane made without a CRS
     */
    public Coord3dDouble fromMetric(Coordinate metric) {
        if (geographicCRS == null || coordinateCRS == null) {
            throw new IllegalStateException("LocalGeoGraphicPlane : The plane was not made for a CRS");
        }
        Coord3dDouble c = new Coord3dDouble(Math.toDegrees(lon0 + metric.getX() / meterPerRadLon), Math.toDegrees(lat0 + metric.getY() / meterPerRadLat), metric.getZ());
        Transform.transformCRS(geographicCRS, c, CRSFactory.getCRS(coordinateCRS), c);
        return c;
    }
}
