package com.torvibex.orbit.core.spath.segment;

import com.torvibex.orbit.core.coordinate.Coordinate;

/**
 * A straight segment between two coordinates.
 */
public final class LineSegment {
    private final Coordinate point0;
    private final Coordinate point1;

    /** Creates a segment; the coordinates are held, not copied. */
    public LineSegment(Coordinate point0, Coordinate point1) {
        this.point0 = point0;
        this.point1 = point1;
    }

    /** Gets the start. */
    public Coordinate getPoint0() {
        return point0;
    }

    /** Gets the end. */
    public Coordinate getPoint1() {
        return point1;
    }

    /** Gets the length in X and Y. */
    public double getLength2D() {
        return Math.hypot(point1.getX() - point0.getX(), point1.getY() - point0.getY());
    }

    /** Gets the length in X, Y and Z. */
    public double getLength3D() {
        double dz = point1.getZ() - point0.getZ();
        return Math.sqrt(dz * dz + Math.pow(getLength2D(), 2));
    }

    /** Tells if both ends have the same X and Y, so the segment has no length seen from above. */
    public boolean isVertical() {
        return point0.getX() == point1.getX() && point0.getY() == point1.getY();
    }

    /** Gets a new coordinate at parameter t, 0 at the start and 1 at the end, of the class of the start. */
    public Coordinate getPoint(double t) {
        Coordinate c = point0.copy();
        c.setX(point0.getX() + t * (point1.getX() - point0.getX()));
        c.setY(point0.getY() + t * (point1.getY() - point0.getY()));
        c.setZ(point0.getZ() + t * (point1.getZ() - point0.getZ()));
        c.setM(point0.getM() + t * (point1.getM() - point0.getM()));
        return c;
    }

    @Override
    public String toString() {
        return "[LineSegment:" + point0 + "," + point1 + "]";
    }
}
