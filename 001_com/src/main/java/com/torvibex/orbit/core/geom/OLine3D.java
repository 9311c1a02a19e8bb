package com.torvibex.orbit.core.geom;

import com.torvibex.orbit.core.coordinate.Coordinate;

/**
 * A 3D line through two points. Positions on the line are given by a parameter t, 0 at the first
 * point and 1 at the second; distances are measured from the first point along the direction.
 */
public final class OLine3D {
    /** Values closer to zero than this count as zero. */
    private static final double EPSILON = 1.0e-12;

    private final OPoint3D point0;
    private final OPoint3D point1;

    /**
     * Creates a line.
     *
     * @param mutable true to keep mutable copies of the points, false for immutable ones
     */
    public OLine3D(OPoint3D point0, OPoint3D point1, boolean mutable) {
        this.point0 = point0.copy(mutable);
        this.point1 = point1.copy(mutable);
    }

    /** Creates a line whose mutable points are zero, to be filled in place. */
    public static OLine3D create() {
        return new OLine3D(OPoint3D.ZERO, OPoint3D.ZERO, true);
    }

    /** Creates a line from two points. */
    public static OLine3D fromPoints(OPoint3D p0, OPoint3D p1) {
        return new OLine3D(p0, p1, false);
    }

    /** Creates a line from two coordinates; a missing Z is 0. */
    public static OLine3D fromCoordinates(Coordinate c0, Coordinate c1) {
        return new OLine3D(OPoint3D.fromCoordinate(c0, false), OPoint3D.fromCoordinate(c1, false), false);
    }

    /** Tells if a value is zero within 1e-12. */
    public static boolean isNearZero(double value) {
        return Math.abs(value) < EPSILON;
    }

    /** Gets the first point. */
    public OPoint3D getPoint0() {
        return point0;
    }

    /** Gets the second point. */
    public OPoint3D getPoint1() {
        return point1;
    }

    private OPoint3D difference() {
        return new OPoint3D(point1.getX() - point0.getX(), point1.getY() - point0.getY(), point1.getZ() - point0.getZ(), false);
    }

    /** Gets the unit direction from the first to the second point (zero for a zero-length line). */
    public OPoint3D getDirection() {
        return difference().normalize();
    }

    /** Gets the length between the two points. */
    public double getLength() {
        return point0.getDistance(point1);
    }

    /** Gets the point at parameter t. */
    public OPoint3D getPoint(double t) {
        OPoint3D p = OPoint3D.create();
        getPointTo(t, p);
        return p.asImmutable();
    }

    /** Writes the point at parameter t into a point and returns it. */
    public OPoint3D getPointTo(double t, OPoint3D result) {
        result.setXYZ(point0.getX() + t * (point1.getX() - point0.getX()),
                point0.getY() + t * (point1.getY() - point0.getY()),
                point0.getZ() + t * (point1.getZ() - point0.getZ()));
        return result;
    }

    /** Gets the Z at parameter t. */
    public double getPointZ(double t) {
        return point0.getZ() + t * (point1.getZ() - point0.getZ());
    }

    /** Gets the parameter at which the line reaches an X (infinite when X does not change). */
    public double getPointAtX(double x) {
        return (x - point0.getX()) / (point1.getX() - point0.getX());
    }

    /** Gets the parameter at which the line reaches a Y (infinite when Y does not change). */
    public double getPointAtY(double y) {
        return (y - point0.getY()) / (point1.getY() - point0.getY());
    }

    /** Gets the point at a distance from the first point along the direction (negative backwards). */
    public OPoint3D getPointAtDistance(double distance) {
        OPoint3D p = OPoint3D.create();
        getPointAtDistanceTo(distance, p);
        return p.asImmutable();
    }

    /** Writes the point at a distance from the first point into a point and returns it. */
    public OPoint3D getPointAtDistanceTo(double distance, OPoint3D result) {
        double length = getLength();
        return getPointTo(length == 0 ? 0 : distance / length, result);
    }

    /** Gets the parameter at which the line reaches a height Z (infinite when Z does not change). */
    public double getPointAtZ(double z) {
        return (z - point0.getZ()) / (point1.getZ() - point0.getZ());
    }

    /**
     * Writes the point of the line at a height into a point and returns it; a horizontal line
     * leaves the point unchanged and returns null.
     */
    public OPoint3D getPointAtZTo(double z, OPoint3D result) {
        double dz = point1.getZ() - point0.getZ();
        if (isNearZero(dz)) return null;
        return getPointTo((z - point0.getZ()) / dz, result);
    }

    /** Gets the parameter of the perpendicular projection of a point (NaN for a zero-length line). */
    public double getProjection(OPoint3D p) {
        OPoint3D d = difference();
        return p.subtract(point0).dotProduct(d) / d.getSquaredLength();
    }

    /** Gets the perpendicular projection of a point on the infinite line. */
    public OPoint3D getProjectionPoint(OPoint3D p) {
        return getPoint(getProjection(p));
    }

    /** Gets the distance from a point to the segment; beyond the ends it is the distance to the nearer end. */
    public double getDistance(OPoint3D p) {
        double t = getLength() == 0 ? 0 : Math.max(0, Math.min(1, getProjection(p)));
        return getPoint(t).getDistance(p);
    }

    /** Tells if both lines have parallel directions. */
    public boolean isParallel(OLine3D other) {
        return isNearZero(difference().normalize().crossProduct(other.difference().normalize()).getLength());
    }

    /**
     * Gets the angle in degrees between both directions, or null when a line has no length.
     */
    public Double getAngle(OLine3D other) {
        OPoint3D d0 = difference(), d1 = other.difference();
        if (d0.isZero() || d1.isZero()) return null;
        return Math.toDegrees(OPoint3D.getAngle(d0, d1));
    }

    /**
     * Gets the parameter on this line of its point closest to the other infinite line, NaN when
     * the lines are parallel.
     */
    public double getIntersection(OLine3D other) {
        OPoint3D u = difference(), v = other.difference(), w = point0.subtract(other.point0);
        double a = u.dotProduct(u), b = u.dotProduct(v), c = v.dotProduct(v);
        double d = u.dotProduct(w), e = v.dotProduct(w);
        double den = a * c - b * b;
        if (isNearZero(den / Math.max(a * c, EPSILON))) return Double.NaN;
        return (b * e - c * d) / den;
    }

    /** Gets the point of this line closest to the other line, null when parallel. */
    public OPoint3D getIntersectionPoint(OLine3D other) {
        double t = getIntersection(other);
        return Double.isNaN(t) ? null : getPoint(t);
    }

    /** Gets the line with its points swapped. */
    public OLine3D swapDirection() {
        return new OLine3D(point1, point0, point0.isMutable());
    }

    @Override
    public String toString() {
        return "[OLine3D:" + point0 + "," + point1 + "]";
    }
}
