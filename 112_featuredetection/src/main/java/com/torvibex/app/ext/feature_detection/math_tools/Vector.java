package com.torvibex.app.ext.feature_detection.math_tools;

import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;

/**
 * A 3D vector (a 2D one has z 0): a displacement between two points, with the products, the
 * magnitude and normalisation in place.
 */
public class Vector {

    private double x;
    private double y;
    private double z;

    /** A 2D vector. */
    public Vector(double x, double y) {
        this(x, y, 0.0);
    }

    /** A 3D vector. */
    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** The vector from one 2D coordinate to another. */
    public Vector(Coord2dDouble from, Coord2dDouble to) {
        this(to.getX() - from.getX(), to.getY() - from.getY(), 0.0);
    }

    /** The vector from one 3D coordinate to another. */
    public Vector(Coord3dDouble from, Coord3dDouble to) {
        this(to.getX() - from.getX(), to.getY() - from.getY(), to.getZ() - from.getZ());
    }

    /** @return the vector from one 3D coordinate to another */
    public static Vector fromCoords3D(Coord3dDouble from, Coord3dDouble to) {
        return new Vector(from, to);
    }

    /** @return the vector from the start to the end of a line */
    public static Vector fromLine2D(OLine2D line) {
        return fromOPoints2D(line.getPoint0(), line.getPoint1());
    }

    /** @return the vector from one 2D point to another */
    public static Vector fromOPoints2D(OPoint2D from, OPoint2D to) {
        return new Vector(to.getX() - from.getX(), to.getY() - from.getY());
    }

    /** @return the vector from one 3D point to another */
    public static Vector fromOPoints3D(OPoint3D from, OPoint3D to) {
        return new Vector(to.getX() - from.getX(), to.getY() - from.getY(), to.getZ() - from.getZ());
    }

    /**
     * Moves 2D coordinates by a vector (its x and y).
     * @param coordinates the coordinates, not changed
     * @param vector the displacement
     * @return new, moved coordinates
     */
    public static Coord2dDouble[] translateCoordinates(Coord2dDouble[] coordinates, Vector vector) {
        Coord2dDouble[] moved = new Coord2dDouble[coordinates.length];
        for (int i = 0; i < coordinates.length; i++)
            moved[i] = new Coord2dDouble(coordinates[i].getX() + vector.x, coordinates[i].getY() + vector.y);
        return moved;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    /** @return the length of the vector */
    public double getMagnitude() {
        return Math.sqrt(x * x + y * y + z * z);
    }

    /** Scales the vector to length 1; a zero vector stays zero. */
    public void normalize() {
        double m = getMagnitude();
        if (m == 0)
            return;
        x /= m;
        y /= m;
        z /= m;
    }

    /** @return the dot product with another vector */
    public double dotProduct(Vector other) {
        return x * other.x + y * other.y + z * other.z;
    }

    /** @return the cross product with another vector (this × other) */
    public Vector crossProduct(Vector other) {
        return new Vector(y * other.z - z * other.y, z * other.x - x * other.z, x * other.y - y * other.x);
    }

    @Override
    public String toString() {
        return "Vector(" + x + ", " + y + ", " + z + ")";
    }
}
