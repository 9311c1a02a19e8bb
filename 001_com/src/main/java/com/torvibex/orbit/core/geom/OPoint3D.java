package com.torvibex.orbit.core.geom;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;

/**
 * A 3D point or vector. A point is mutable or immutable: the setters and the methods whose names
 * start with an underscore change the point in place and throw on an immutable point, while the
 * other methods return a new point with the mutability of this one.
 */
public final class OPoint3D implements HasXYZ {
    /** The zero vector. */
    public static final OPoint3D ZERO = new OPoint3D(0, 0, 0, false);
    /** The X unit vector. */
    public static final OPoint3D UNIT_X = new OPoint3D(1, 0, 0, false);
    /** The Y unit vector. */
    public static final OPoint3D UNIT_Y = new OPoint3D(0, 1, 0, false);
    /** The Z unit vector. */
    public static final OPoint3D UNIT_Z = new OPoint3D(0, 0, 1, false);

    private double x;
    private double y;
    private double z;
    private final boolean mutable;

    /**
     * Creates a point.
     *
     * @param mutable true if the point may be changed in place
     */
    public OPoint3D(double x, double y, double z, boolean mutable) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.mutable = mutable;
    }

    /**
     * Creates a mutable zero point, to receive results.
     */
    public static OPoint3D create() {
        return new OPoint3D(0, 0, 0, true);
    }

    /**
     * Creates a point from a coordinate; a coordinate without Z gives Z 0.
     */
    public static OPoint3D fromCoordinate(Coordinate coordinate, boolean mutable) {
        return new OPoint3D(coordinate.getX(), coordinate.getY(), coordinate.getZ(), mutable);
    }

    /**
     * Creates an immutable point from a coordinate.
     */
    public static OPoint3D fromCoordinateI(Coordinate coordinate) {
        return fromCoordinate(coordinate, false);
    }

    /**
     * Creates a mutable point from a coordinate.
     */
    public static OPoint3D fromCoordinateM(Coordinate coordinate) {
        return fromCoordinate(coordinate, true);
    }

    /**
     * Creates a copy of a point with the given mutability.
     */
    public static OPoint3D fromPoint(OPoint3D point, boolean mutable) {
        return new OPoint3D(point.x, point.y, point.z, mutable);
    }

    /**
     * Creates a point from a 2D point and a Z.
     */
    public static OPoint3D fromPoint2D(OPoint2D point, double z, boolean mutable) {
        return new OPoint3D(point.getX(), point.getY(), z, mutable);
    }

    /**
     * Gets the angle in radians, from 0 to pi, between two vectors.
     */
    public static double getAngle(OPoint3D v1, OPoint3D v2) {
        return Math.atan2(v1.crossProduct(v2).getLength(), v1.dotProduct(v2));
    }

    /**
     * Gets the average of points, or null for an empty array.
     */
    public static OPoint3D getArrayAverage(OPoint3D[] points) {
        if (points.length == 0) return null;
        double sx = 0, sy = 0, sz = 0;
        for (OPoint3D p : points) {
            sx += p.x;
            sy += p.y;
            sz += p.z;
        }
        return new OPoint3D(sx / points.length, sy / points.length, sz / points.length, false);
    }

    /**
     * Gets the middle of two points.
     */
    public static OPoint3D getAverage2(OPoint3D p1, OPoint3D p2) {
        return new OPoint3D((p1.x + p2.x) * 0.5, (p1.y + p2.y) * 0.5, (p1.z + p2.z) * 0.5, p1.mutable);
    }

    private void checkMutable() {
        if (!mutable) {
            throw new IllegalStateException("OPoint3D : Cannot change the immutable point " + this);
        }
    }

    private OPoint3D result(double nx, double ny, double nz) {
        return new OPoint3D(nx, ny, nz, mutable);
    }

    @Override
    public double getX() {
        return x;
    }

    @Override
    public double getY() {
        return y;
    }

    @Override
    public double getZ() {
        return z;
    }

    /** Sets X in place. */
    public void setX(double x) {
        checkMutable();
        this.x = x;
    }

    /** Sets Y in place. */
    public void setY(double y) {
        checkMutable();
        this.y = y;
    }

    /** Sets Z in place. */
    public void setZ(double z) {
        checkMutable();
        this.z = z;
    }

    /** Sets X, Y and Z in place. */
    public void setXYZ(double x, double y, double z) {
        checkMutable();
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Sets this point to the values of another, in place. */
    public void set(OPoint3D point) {
        setXYZ(point.x, point.y, point.z);
    }

    /** Sets this point from a coordinate, in place; a coordinate without Z gives Z 0. */
    public void setCoordinate(Coordinate coordinate) {
        setXYZ(coordinate.getX(), coordinate.getY(), coordinate.getZ());
    }

    /** Tells if the point may be changed in place. */
    public boolean isMutable() {
        return mutable;
    }

    /** Returns this point if immutable, else an immutable copy. */
    public OPoint3D asImmutable() {
        return mutable ? copy(false) : this;
    }

    /** Returns a mutable copy of this point. */
    public OPoint3D asMutable() {
        return copy(true);
    }

    /** Returns a copy with the given mutability. */
    public OPoint3D copy(boolean mutable) {
        return new OPoint3D(x, y, z, mutable);
    }

    /** Copies the values into another point and returns that point. */
    public OPoint3D copyTo(OPoint3D target) {
        target.setXYZ(x, y, z);
        return target;
    }

    /** Copies the values into a coordinate; a coordinate without Z keeps only X and Y. */
    public void copyToCoordinate(Coordinate coordinate) {
        coordinate.setX(x);
        coordinate.setY(y);
        coordinate.setZ(z);
    }

    /** Returns the point as a new 3D coordinate. */
    public Coord3dDouble getCoordinate() {
        return new Coord3dDouble(x, y, z);
    }

    /** Returns X and Y as a new 2D coordinate. */
    public Coord2dDouble getCoordinate2D() {
        return new Coord2dDouble(x, y);
    }

    /** Returns X and Y as a 2D point with the mutability of this point. */
    public OPoint2D to2D() {
        return new OPoint2D(x, y, mutable);
    }

    /** Tells if all components are 0. */
    public boolean isZero() {
        return x == 0 && y == 0 && z == 0;
    }

    /** Tells if the components are equal. */
    public boolean isEqual(OPoint3D point) {
        return point != null && point.x == x && point.y == y && point.z == z;
    }

    /** Returns the sum. */
    public OPoint3D add(OPoint3D v) {
        return result(x + v.x, y + v.y, z + v.z);
    }

    /** Returns this plus a scaled vector. */
    public OPoint3D addScaled(OPoint3D v, double scale) {
        return result(x + v.x * scale, y + v.y * scale, z + v.z * scale);
    }

    /** Returns the difference. */
    public OPoint3D subtract(OPoint3D v) {
        return result(x - v.x, y - v.y, z - v.z);
    }

    /** Returns this vector scaled. */
    public OPoint3D scale(double scale) {
        return result(x * scale, y * scale, z * scale);
    }

    /** Returns the point moved by offsets. */
    public OPoint3D move(double dx, double dy, double dz) {
        return result(x + dx, y + dy, z + dz);
    }

    /** Returns the cross product. */
    public OPoint3D crossProduct(OPoint3D v) {
        return result(y * v.z - z * v.y, z * v.x - x * v.z, x * v.y - y * v.x);
    }

    /** Returns the dot product. */
    public double dotProduct(OPoint3D v) {
        return x * v.x + y * v.y + z * v.z;
    }

    /** Returns the unit vector of this direction, or zero for the zero vector. */
    public OPoint3D normalize() {
        return setLength(1.0);
    }

    /** Returns this vector scaled to a length, or zero for the zero vector. */
    public OPoint3D setLength(double length) {
        double current = getLength();
        if (current == 0) return result(0, 0, 0);
        return scale(length / current);
    }

    /** Returns the point rotated around the Z axis by an angle in radians. */
    public OPoint3D rotate2D(double angle) {
        double c = Math.cos(angle), s = Math.sin(angle);
        return result(x * c - y * s, x * s + y * c, z);
    }

    /** Adds a vector in place and returns this point. */
    public OPoint3D _add(OPoint3D v) {
        setXYZ(x + v.x, y + v.y, z + v.z);
        return this;
    }

    /** Adds a scaled vector in place and returns this point. */
    public OPoint3D _addScaled(OPoint3D v, double scale) {
        setXYZ(x + v.x * scale, y + v.y * scale, z + v.z * scale);
        return this;
    }

    /** Scales in place and returns this point. */
    public OPoint3D _scale(double scale) {
        setXYZ(x * scale, y * scale, z * scale);
        return this;
    }

    /** Subtracts a vector in place and returns this point. */
    public OPoint3D _subtract(OPoint3D v) {
        setXYZ(x - v.x, y - v.y, z - v.z);
        return this;
    }

    /** Moves in place and returns this point. */
    public OPoint3D _move(double dx, double dy, double dz) {
        setXYZ(x + dx, y + dy, z + dz);
        return this;
    }

    /** Replaces this vector by its cross product with another, in place. */
    public OPoint3D _crossProduct(OPoint3D v) {
        setXYZ(y * v.z - z * v.y, z * v.x - x * v.z, x * v.y - y * v.x);
        return this;
    }

    /** Normalizes in place; the zero vector stays zero. */
    public OPoint3D _normalize() {
        return _setLength(1.0);
    }

    /** Scales in place to a length; the zero vector stays zero. */
    public OPoint3D _setLength(double length) {
        double current = getLength();
        if (current == 0) {
            setXYZ(0, 0, 0);
        } else {
            double f = length / current;
            setXYZ(x * f, y * f, z * f);
        }
        return this;
    }

    /** Gets the length of the vector. */
    public double getLength() {
        return Math.sqrt(x * x + y * y + z * z);
    }

    /** Gets the squared length of the vector. */
    public double getSquaredLength() {
        return x * x + y * y + z * z;
    }

    /** Gets the distance to another point. */
    public double getDistance(OPoint3D p) {
        return Math.sqrt(getSquaredDistance(p));
    }

    /** Gets the distance to a position. */
    public double getDistanceXYZ(double px, double py, double pz) {
        double dx = x - px, dy = y - py, dz = z - pz;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** Gets the squared distance to a coordinate; a coordinate without Z has Z 0. */
    public double getSquaredCoordinateDistance(Coordinate c) {
        double dx = x - c.getX(), dy = y - c.getY(), dz = z - c.getZ();
        return dx * dx + dy * dy + dz * dz;
    }

    /** Gets the squared distance to another point. */
    public double getSquaredDistance(OPoint3D p) {
        double dx = x - p.x, dy = y - p.y, dz = z - p.z;
        return dx * dx + dy * dy + dz * dz;
    }

    /** Gets the distance in X and Y to another point. */
    public double getDistance2D(OPoint3D p) {
        return Math.hypot(x - p.x, y - p.y);
    }

    /** Gets the distance in X and Y to a coordinate. */
    public double getCoordinateDistance2D(Coordinate c) {
        return Math.hypot(x - c.getX(), y - c.getY());
    }

    @Override
    public String toString() {
        return "(" + x + "," + y + "," + z + ")";
    }
}
