package com.torvibex.orbit.core.geom;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.spath.segment.LineSegment;

import java.util.List;

/**
 * A 2D line through two points. Positions on the line are given by a parameter t, 0 at the first
 * point and 1 at the second; distances are measured from the first point along the direction.
 */
public final class OLine2D {
    private final OPoint2D point0;
    private final OPoint2D point1;

    /**
     * Creates a line.
     *
     * @param mutable true to keep mutable copies of the points, false for immutable ones
     */
    public OLine2D(OPoint2D point0, OPoint2D point1, boolean mutable) {
        this.point0 = new OPoint2D(point0.getX(), point0.getY(), mutable);
        this.point1 = new OPoint2D(point1.getX(), point1.getY(), mutable);
    }

    /** Creates a line from two points. */
    public static OLine2D fromPoints(OPoint2D p0, OPoint2D p1) {
        return new OLine2D(p0, p1, false);
    }

    /** Creates a line from the X and Y of two coordinates. */
    public static OLine2D fromCoordinates(Coordinate c0, Coordinate c1) {
        return fromXY(c0.getX(), c0.getY(), c1.getX(), c1.getY());
    }

    /** Creates a line from the X and Y of the ends of a segment. */
    public static OLine2D fromSegment(LineSegment segment) {
        return fromCoordinates(segment.getPoint0(), segment.getPoint1());
    }

    /** Creates a line from two XY pairs. */
    public static OLine2D fromXY(double x0, double y0, double x1, double y1) {
        return new OLine2D(new OPoint2D(x0, y0, false), new OPoint2D(x1, y1, false), false);
    }

    /**
     * Fits a line to points by total least squares (the principal axis). The line runs between the
     * projections of the extreme points; null for fewer than two distinct points.
     */
    public static OLine2D getBestLine(List<OPoint2D> points) {
        int n = points.size();
        if (n < 2) return null;
        double mx = 0, my = 0;
        for (OPoint2D p : points) {
            mx += p.getX();
            my += p.getY();
        }
        mx /= n;
        my /= n;
        double sxx = 0, syy = 0, sxy = 0;
        for (OPoint2D p : points) {
            double dx = p.getX() - mx, dy = p.getY() - my;
            sxx += dx * dx;
            syy += dy * dy;
            sxy += dx * dy;
        }
        if (sxx == 0 && syy == 0) return null;
        // Direction of the largest eigenvector of the covariance matrix.
        double angle = 0.5 * Math.atan2(2 * sxy, sxx - syy);
        double ux = Math.cos(angle), uy = Math.sin(angle);
        double tmin = Double.POSITIVE_INFINITY, tmax = Double.NEGATIVE_INFINITY;
        for (OPoint2D p : points) {
            double t = (p.getX() - mx) * ux + (p.getY() - my) * uy;
            tmin = Math.min(tmin, t);
            tmax = Math.max(tmax, t);
        }
        return fromXY(mx + tmin * ux, my + tmin * uy, mx + tmax * ux, my + tmax * uy);
    }

    /** Gets the first point. */
    public OPoint2D getPoint0() {
        return point0;
    }

    /** Gets the second point. */
    public OPoint2D getPoint1() {
        return point1;
    }

    private double dx() {
        return point1.getX() - point0.getX();
    }

    private double dy() {
        return point1.getY() - point0.getY();
    }

    /** Gets the vector from the first to the second point. */
    public OPoint2D getDifference() {
        return new OPoint2D(dx(), dy(), false);
    }

    /** Gets the unit direction from the first to the second point (zero for a zero-length line). */
    public OPoint2D getDirection() {
        double length = getLength();
        if (length == 0) return new OPoint2D(0, 0, false);
        return new OPoint2D(dx() / length, dy() / length, false);
    }

    /** Gets the length between the two points. */
    public double getLength() {
        return Math.hypot(dx(), dy());
    }

    /** Gets the angle of the direction in radians, counterclockwise from the X axis. */
    public double getAngle() {
        return Math.atan2(dy(), dx());
    }

    /** Gets the point at parameter t. */
    public OPoint2D getPoint(double t) {
        return new OPoint2D(point0.getX() + t * dx(), point0.getY() + t * dy(), false);
    }

    /** Gets the point at a distance from the first point along the direction (negative backwards). */
    public OPoint2D getPointAtDistance(double distance) {
        double length = getLength();
        return getPoint(length == 0 ? 0 : distance / length);
    }

    /** Gets the parameter at which the line reaches an X (infinite for a vertical line). */
    public double getPointAtX(double x) {
        return (x - point0.getX()) / dx();
    }

    /** Gets the parameter at which the line reaches a Y (infinite for a horizontal line). */
    public double getPointAtY(double y) {
        return (y - point0.getY()) / dy();
    }

    /** Gets the parameter of the perpendicular projection of a point (NaN for a zero-length line). */
    public double getProjection(OPoint2D p) {
        double l2 = dx() * dx() + dy() * dy();
        return ((p.getX() - point0.getX()) * dx() + (p.getY() - point0.getY()) * dy()) / l2;
    }

    /** Gets the perpendicular projection of a point on the infinite line. */
    public OPoint2D getProjectionPoint(OPoint2D p) {
        return getPoint(getProjection(p));
    }

    /** Gets the distance from a point to the segment between the two points. */
    public double getDistance(OPoint2D p) {
        double t = getLength() == 0 ? 0 : Math.max(0, Math.min(1, getProjection(p)));
        return getPoint(t).getDistance(p);
    }

    /** Tells if a point lies strictly to the left of the direction. */
    public boolean isLeft(OPoint2D p) {
        return side(p) > 0;
    }

    /** Tells if a point lies strictly to the right of the direction. */
    public boolean isRight(OPoint2D p) {
        return side(p) < 0;
    }

    private double side(OPoint2D p) {
        return dx() * (p.getY() - point0.getY()) - dy() * (p.getX() - point0.getX());
    }

    /** Tells if both lines have parallel directions. */
    public boolean isParallel(OLine2D other) {
        return OLine3D.isNearZero(dx() * other.dy() - dy() * other.dx());
    }

    /** Gets the parameter on this line where the infinite lines cross, NaN when parallel. */
    public double getIntersection(OLine2D other) {
        double den = dx() * other.dy() - dy() * other.dx();
        if (OLine3D.isNearZero(den)) return Double.NaN;
        double qx = other.point0.getX() - point0.getX(), qy = other.point0.getY() - point0.getY();
        return (qx * other.dy() - qy * other.dx()) / den;
    }

    /** Gets the point where the infinite lines cross, null when parallel. */
    public OPoint2D getIntersectionPoint(OLine2D other) {
        double t = getIntersection(other);
        return Double.isNaN(t) ? null : getPoint(t);
    }

    /**
     * Gets the parameter on this line where both segments cross, or null when they do not.
     */
    public Double checkIntersection(OLine2D other) {
        double t = getIntersection(other);
        if (Double.isNaN(t) || t < 0 || t > 1) return null;
        double u = other.getIntersection(this);
        if (Double.isNaN(u) || u < 0 || u > 1) return null;
        return t;
    }

    /**
     * Gets the line from a point along the right normal, as long as this line: positive distances
     * along it lie to the right of the direction, negative ones to the left.
     */
    public OLine2D getPerpendicular(OPoint2D p) {
        return fromXY(p.getX(), p.getY(), p.getX() + dy(), p.getY() - dx());
    }

    /** Gets the line moved sideways by a distance, to the right of the direction when positive. */
    public OLine2D getParallel(double distance) {
        double length = getLength();
        double ox = dy() / length * distance, oy = -dx() / length * distance;
        return fromXY(point0.getX() + ox, point0.getY() + oy, point1.getX() + ox, point1.getY() + oy);
    }

    /** Gets the line with its points swapped. */
    public OLine2D swapDirection() {
        return new OLine2D(point1, point0, point0.isMutable());
    }

    @Override
    public String toString() {
        return "[OLine2D:" + point0 + "," + point1 + "]";
    }
}
