package com.torvibex.orbit.core.geom;

/**
 * A 4x4 homogeneous transform of 3D points, row-major; points are column vectors, so
 * {@code a.multiply(b)} applies b first and then a.
 */
public final class Transform3D {
    private final double[] m;

    /** Creates the identity. */
    public Transform3D() {
        m = new double[16];
        m[0] = m[5] = m[10] = m[15] = 1.0;
    }

    private Transform3D(double[] values) {
        m = values;
    }

    /** Creates the identity. */
    public static Transform3D createIdentity() {
        return new Transform3D();
    }

    /** Creates a translation. */
    public static Transform3D createTranslation(double tx, double ty, double tz) {
        Transform3D t = new Transform3D();
        t.m[3] = tx;
        t.m[7] = ty;
        t.m[11] = tz;
        return t;
    }

    /** Creates a counterclockwise rotation around the Z axis, by an angle in degrees. */
    public static Transform3D createRotationZ(double degrees) {
        return createAxisRotation(OPoint3D.UNIT_Z, degrees);
    }

    /** Creates a counterclockwise rotation around an axis through the origin, by an angle in degrees. */
    public static Transform3D createAxisRotation(OPoint3D axis, double degrees) {
        OPoint3D u = axis.normalize();
        double a = Math.toRadians(degrees), c = Math.cos(a), s = Math.sin(a), t = 1 - c;
        double x = u.getX(), y = u.getY(), z = u.getZ();
        Transform3D r = new Transform3D();
        r.m[0] = t * x * x + c;     r.m[1] = t * x * y - s * z; r.m[2] = t * x * z + s * y;
        r.m[4] = t * x * y + s * z; r.m[5] = t * y * y + c;     r.m[6] = t * y * z - s * x;
        r.m[8] = t * x * z - s * y; r.m[9] = t * y * z + s * x; r.m[10] = t * z * z + c;
        return r;
    }

    /** Creates a transform whose first three columns are the given vectors and whose translation is the fourth (null for none). */
    public static Transform3D createWithColumns(OPoint3D c0, OPoint3D c1, OPoint3D c2, OPoint3D translation) {
        Transform3D t = new Transform3D();
        OPoint3D[] columns = {c0, c1, c2};
        for (int col = 0; col < 3; col++) {
            t.m[col] = columns[col].getX();
            t.m[4 + col] = columns[col].getY();
            t.m[8 + col] = columns[col].getZ();
        }
        if (translation != null) {
            t.m[3] = translation.getX();
            t.m[7] = translation.getY();
            t.m[11] = translation.getZ();
        }
        return t;
    }

    /**
     * Creates a transform from 16 values in column-major order, as in glTF and 3D Tiles; null gives
     * the identity, no values (an absent matrix) give null.
     */
    public static Transform3D fromColumnMajor(double[] values) {
        Transform3D t = new Transform3D();
        if (values == null) return t;
        if (values.length == 0) return null;
        if (values.length != 16) {
            throw new IllegalArgumentException("Transform3D : A matrix needs 16 values, not " + values.length);
        }
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                t.m[row * 4 + col] = values[col * 4 + row];
            }
        }
        return t;
    }

    /** Returns a * b, which applies b first. */
    public static Transform3D multiply2(Transform3D a, Transform3D b) {
        double[] r = new double[16];
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                double sum = 0;
                for (int k = 0; k < 4; k++) sum += a.m[row * 4 + k] * b.m[k * 4 + col];
                r[row * 4 + col] = sum;
            }
        }
        return new Transform3D(r);
    }

    /** Replaces this transform by this * other, so that other is applied first. */
    public void multiply(Transform3D other) {
        System.arraycopy(multiply2(this, other).m, 0, m, 0, 16);
    }

    /** Returns this * other as a new transform, so that other is applied first. */
    public Transform3D concat(Transform3D other) {
        return multiply2(this, other);
    }

    /** Returns a copy. */
    public Transform3D copy() {
        return new Transform3D(m.clone());
    }

    /** Gets an element. */
    public double getElement(int row, int col) {
        return m[row * 4 + col];
    }

    /** Gets the translation part. */
    public OPoint3D getTranslation() {
        return new OPoint3D(m[3], m[7], m[11], false);
    }

    /** Tells if both transforms have exactly the same elements. */
    public boolean same(Transform3D other) {
        return other != null && java.util.Arrays.equals(m, other.m);
    }

    /** Removes the translation in place and returns this transform. */
    public Transform3D clearTranslation() {
        m[3] = m[7] = m[11] = 0;
        return this;
    }

    /** Replaces this transform by this * translation, so that the translation is applied first. */
    public void translate(double tx, double ty, double tz) {
        multiply(createTranslation(tx, ty, tz));
    }

    /** Returns a transformed point, immutable. */
    public OPoint3D transform2I(OPoint3D point) {
        OPoint3D result = OPoint3D.create();
        transform(point, result);
        return result.asImmutable();
    }

    /** Swaps the Y and Z input axes in place, for points given with Y and Z exchanged. */
    public void swapYZ() {
        for (int row = 0; row < 4; row++) {
            double tmp = m[row * 4 + 1];
            m[row * 4 + 1] = m[row * 4 + 2];
            m[row * 4 + 2] = tmp;
        }
    }

    /**
     * Returns the inverse.
     *
     * @throws IllegalStateException when the transform cannot be inverted
     */
    public Transform3D createInverse() {
        double[] a = m.clone();
        double[] inv = new Transform3D().m;
        for (int col = 0; col < 4; col++) {
            int pivot = col;
            for (int row = col + 1; row < 4; row++) {
                if (Math.abs(a[row * 4 + col]) > Math.abs(a[pivot * 4 + col])) pivot = row;
            }
            if (Math.abs(a[pivot * 4 + col]) < 1.0e-300) {
                throw new IllegalStateException("Transform3D : The transform cannot be inverted " + this);
            }
            for (int k = 0; k < 4; k++) {
                double t = a[col * 4 + k]; a[col * 4 + k] = a[pivot * 4 + k]; a[pivot * 4 + k] = t;
                t = inv[col * 4 + k]; inv[col * 4 + k] = inv[pivot * 4 + k]; inv[pivot * 4 + k] = t;
            }
            double d = a[col * 4 + col];
            for (int k = 0; k < 4; k++) {
                a[col * 4 + k] /= d;
                inv[col * 4 + k] /= d;
            }
            for (int row = 0; row < 4; row++) {
                if (row == col) continue;
                double f = a[row * 4 + col];
                for (int k = 0; k < 4; k++) {
                    a[row * 4 + k] -= f * a[col * 4 + k];
                    inv[row * 4 + k] -= f * inv[col * 4 + k];
                }
            }
        }
        return new Transform3D(inv);
    }

    /** Transforms a point into a mutable point (which may be the same); a projective transform divides by W. */
    public void transform(OPoint3D source, OPoint3D target) {
        double x = source.getX(), y = source.getY(), z = source.getZ();
        double tx = m[0] * x + m[1] * y + m[2] * z + m[3];
        double ty = m[4] * x + m[5] * y + m[6] * z + m[7];
        double tz = m[8] * x + m[9] * y + m[10] * z + m[11];
        double w = m[12] * x + m[13] * y + m[14] * z + m[15];
        if (w != 1.0 && w != 0.0) {
            tx /= w;
            ty /= w;
            tz /= w;
        }
        target.setXYZ(tx, ty, tz);
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("[Transform3D:");
        for (int i = 0; i < 16; i++) b.append(i == 0 ? "" : (i % 4 == 0 ? ";" : ",")).append(m[i]);
        return b.append(']').toString();
    }
}
