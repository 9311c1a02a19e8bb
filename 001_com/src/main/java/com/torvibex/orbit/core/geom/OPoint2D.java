package com.torvibex.orbit.core.geom;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;

import java.awt.geom.Point2D;

/**
 * A 2D point or vector, mutable or immutable like {@link OPoint3D}; operations return new points
 * with the mutability of this one.
 */
public final class OPoint2D {
    private double x;
    private double y;
    private final boolean mutable;

    /**
     * Creates a point.
     *
     * @param mutable true if the point may be changed in place
     */
    public OPoint2D(double x, double y, boolean mutable) {
        this.x = x;
        this.y = y;
        this.mutable = mutable;
    }

    /** Creates a mutable zero point. */
    public static OPoint2D create() {
        return new OPoint2D(0, 0, true);
    }

    /** Creates a point from the X and Y of a coordinate. */
    public static OPoint2D fromCoordinate(Coordinate coordinate, boolean mutable) {
        return new OPoint2D(coordinate.getX(), coordinate.getY(), mutable);
    }

    /** Creates a point from an AWT point. */
    public static OPoint2D fromPoint2D(Point2D point, boolean mutable) {
        return new OPoint2D(point.getX(), point.getY(), mutable);
    }

    /** Gets the angle in radians, from 0 to pi, between two vectors. */
    public static double getAngleBetween(OPoint2D v1, OPoint2D v2) {
        return Math.abs(Math.atan2(v1.x * v2.y - v1.y * v2.x, v1.x * v2.x + v1.y * v2.y));
    }

    /** Gets X. */
    public double getX() {
        return x;
    }

    /** Gets Y. */
    public double getY() {
        return y;
    }

    /** Sets X in place. */
    public void setX(double x) {
        setXY(x, y);
    }

    /** Sets Y in place. */
    public void setY(double y) {
        setXY(x, y);
    }

    /** Gets the angle of the vector in radians, counterclockwise from the X axis. */
    public double getAngle() {
        return Math.atan2(y, x);
    }

    /** Copies X and Y into a coordinate and returns it. */
    public Coordinate copyToCoordinate(Coordinate coordinate) {
        coordinate.setX(x);
        coordinate.setY(y);
        return coordinate;
    }

    /** Sets X and Y in place. */
    public void setXY(double x, double y) {
        if (!mutable) throw new IllegalStateException("OPoint2D : Cannot change the immutable point " + this);
        this.x = x;
        this.y = y;
    }

    /** Tells if the point may be changed in place. */
    public boolean isMutable() {
        return mutable;
    }

    /** Copies the values into another point and returns that point. */
    public OPoint2D copyTo(OPoint2D target) {
        target.setXY(x, y);
        return target;
    }

    /** Returns the point as a new 2D coordinate. */
    public Coord2dDouble getCoordinate() {
        return new Coord2dDouble(x, y);
    }

    /** Returns a 3D point with a Z, of the same mutability. */
    public OPoint3D to3D(double z) {
        return new OPoint3D(x, y, z, mutable);
    }

    /** Tells if the components are equal. */
    public boolean isEqual(OPoint2D point) {
        return point != null && point.x == x && point.y == y;
    }

    /** Returns the sum. */
    public OPoint2D add(OPoint2D v) {
        return new OPoint2D(x + v.x, y + v.y, mutable);
    }

    /** Returns the difference. */
    public OPoint2D subtract(OPoint2D v) {
        return new OPoint2D(x - v.x, y - v.y, mutable);
    }

    /** Returns the point with X and Y scaled by factors (texture coordinates to pixels). */
    public OPoint2D scaleXY(double scaleX, double scaleY) {
        return new OPoint2D(x * scaleX, y * scaleY, mutable);
    }

    /** Returns the point rotated around the origin by an angle in degrees, counterclockwise. */
    public OPoint2D rotate(double degrees) {
        double a = Math.toRadians(degrees);
        double c = Math.cos(a), s = Math.sin(a);
        return new OPoint2D(x * c - y * s, x * s + y * c, mutable);
    }

    /** Gets the distance to another point. */
    public double getDistance(OPoint2D p) {
        return Math.hypot(x - p.x, y - p.y);
    }

    @Override
    public String toString() {
        return "(" + x + "," + y + ")";
    }
}
