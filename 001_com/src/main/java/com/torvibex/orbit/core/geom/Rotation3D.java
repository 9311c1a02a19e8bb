package com.torvibex.orbit.core.geom;

/**
 * A 3x3 rotation matrix. Angles are in degrees and rotations are counterclockwise when looking
 * from the positive axis toward the origin.
 */
public final class Rotation3D {
    private final double[] m;

    private Rotation3D(double[] m) {
        this.m = m;
    }

    /** Creates the identity rotation. */
    public static Rotation3D create() {
        return new Rotation3D(new double[]{1, 0, 0, 0, 1, 0, 0, 0, 1});
    }

    /** Creates a rotation around the X axis. */
    public static Rotation3D getRotationX(double degrees) {
        double a = Math.toRadians(degrees), c = Math.cos(a), s = Math.sin(a);
        return new Rotation3D(new double[]{1, 0, 0, 0, c, -s, 0, s, c});
    }

    /** Creates a rotation around the Y axis. */
    public static Rotation3D getRotationY(double degrees) {
        double a = Math.toRadians(degrees), c = Math.cos(a), s = Math.sin(a);
        return new Rotation3D(new double[]{c, 0, s, 0, 1, 0, -s, 0, c});
    }

    /** Creates a rotation around the Z axis. */
    public static Rotation3D getRotationZ(double degrees) {
        double a = Math.toRadians(degrees), c = Math.cos(a), s = Math.sin(a);
        return new Rotation3D(new double[]{c, -s, 0, s, c, 0, 0, 0, 1});
    }

    /** Rotates a mutable point in place around the X axis. */
    public static void rotateX(OPoint3D point, double degrees) {
        getRotationX(degrees).rotate(point);
    }

    /** Rotates a mutable point in place around the Y axis. */
    public static void rotateY(OPoint3D point, double degrees) {
        getRotationY(degrees).rotate(point);
    }

    /** Rotates a mutable point in place around the Z axis. */
    public static void rotateZ(OPoint3D point, double degrees) {
        getRotationZ(degrees).rotate(point);
    }

    /** Replaces this rotation by this * other, so that other is applied first. */
    public void mul(Rotation3D other) {
        double[] r = new double[9];
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                r[row * 3 + col] = m[row * 3] * other.m[col] + m[row * 3 + 1] * other.m[3 + col] + m[row * 3 + 2] * other.m[6 + col];
            }
        }
        System.arraycopy(r, 0, m, 0, 9);
    }

    /** Returns a copy. */
    public Rotation3D copy() {
        return new Rotation3D(m.clone());
    }

    /** Gets an element. */
    public double getElement(int row, int col) {
        return m[row * 3 + col];
    }

    /** Rotates a mutable point in place. */
    public void rotate(OPoint3D point) {
        rotateTo(point, point);
    }

    /** Rotates a point into a mutable point (which may be the same). */
    public void rotateTo(OPoint3D source, OPoint3D target) {
        double x = source.getX(), y = source.getY(), z = source.getZ();
        target.setXYZ(m[0] * x + m[1] * y + m[2] * z, m[3] * x + m[4] * y + m[5] * z, m[6] * x + m[7] * y + m[8] * z);
    }

    /** Returns the rotation as a 3D transform. */
    public Transform3D getTransform3D() {
        return Transform3D.createWithColumns(new OPoint3D(m[0], m[3], m[6], false), new OPoint3D(m[1], m[4], m[7], false),
                new OPoint3D(m[2], m[5], m[8], false), null);
    }

    @Override
    public String toString() {
        return "[Rotation3D:" + m[0] + "," + m[1] + "," + m[2] + ";" + m[3] + "," + m[4] + "," + m[5] + ";" + m[6] + "," + m[7] + "," + m[8] + "]";
    }
}
