package com.torvibex.orbit.core.rendergl.graphics;

import com.torvibex.orbit.core.geom.OBounds3D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.Transform3D;

/**
 * A 4x4 matrix in double precision, stored column-major as GL expects it.
 */
public final class GLMatrix {

    /** The elements, column-major: element (row,col) is at col*4+row. */
    private final double[] m;

    /**
     * Create an identity matrix.
     */
    public GLMatrix() {
        this.m = new double[16];
        m[0] = m[5] = m[10] = m[15] = 1.0;
    }

    /**
     * Create an identity matrix.
     */
    public static GLMatrix create() {
        return new GLMatrix();
    }

    /**
     * Create a matrix from column-major elements.
     */
    public static GLMatrix fromColumnMajor(double[] elements) {
        GLMatrix matrix = new GLMatrix();
        System.arraycopy(elements, 0, matrix.m, 0, 16);
        return matrix;
    }

    /**
     * Create a matrix with the elements of a 3D transform.
     */
    public static GLMatrix fromTransform(Transform3D transform) {
        GLMatrix matrix = new GLMatrix();
        for (int row = 0; row < 4; row++)
            for (int col = 0; col < 4; col++)
                matrix.m[col * 4 + row] = transform.getElement(row, col);
        return matrix;
    }

    /**
     * Convert to a 3D transform.
     */
    public Transform3D toTransform() {
        return Transform3D.fromColumnMajor(m.clone());
    }

    /**
     * Get element (row,col).
     */
    public double get(int row, int col) {
        return m[col * 4 + row];
    }

    /**
     * Return the product a*b (b is applied first).
     */
    public static GLMatrix multiply2(GLMatrix a, GLMatrix b) {
        GLMatrix r = new GLMatrix();
        for (int row = 0; row < 4; row++)
            for (int col = 0; col < 4; col++) {
                double sum = 0.0;
                for (int k = 0; k < 4; k++)
                    sum += a.m[k * 4 + row] * b.m[col * 4 + k];
                r.m[col * 4 + row] = sum;
            }
        return r;
    }

    /**
     * Return the inverse matrix (an identity when the matrix is singular).
     */
    public GLMatrix invert() {
        double[] a = new double[32];
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++)
                a[row * 8 + col] = get(row, col);
            a[row * 8 + 4 + row] = 1.0;
        }
        // Gauss-Jordan elimination with partial pivoting.
        for (int col = 0; col < 4; col++) {
            int pivot = col;
            for (int row = col + 1; row < 4; row++)
                if (Math.abs(a[row * 8 + col]) > Math.abs(a[pivot * 8 + col]))
                    pivot = row;
            if (Math.abs(a[pivot * 8 + col]) < 1e-15)
                return new GLMatrix();
            for (int k = 0; k < 8; k++) {
                double t = a[col * 8 + k];
                a[col * 8 + k] = a[pivot * 8 + k];
                a[pivot * 8 + k] = t;
            }
            double p = a[col * 8 + col];
            for (int k = 0; k < 8; k++)
                a[col * 8 + k] /= p;
            for (int row = 0; row < 4; row++)
                if (row != col) {
                    double f = a[row * 8 + col];
                    for (int k = 0; k < 8; k++)
                        a[row * 8 + k] -= f * a[col * 8 + k];
                }
        }
        GLMatrix inverse = new GLMatrix();
        for (int row = 0; row < 4; row++)
            for (int col = 0; col < 4; col++)
                inverse.m[col * 4 + row] = a[row * 8 + 4 + col];
        return inverse;
    }

    /**
     * Get the elements as floats, column-major.
     */
    public float[] getFloatElements() {
        float[] f = new float[16];
        for (int i = 0; i < 16; i++)
            f[i] = (float)m[i];
        return f;
    }

    /**
     * Transform a homogeneous point (x,y,z,w) into out (4 values).
     */
    void transform4(double x, double y, double z, double w, double[] out) {
        for (int row = 0; row < 4; row++)
            out[row] = m[row] * x + m[4 + row] * y + m[8 + row] * z + m[12 + row] * w;
    }

    /**
     * Transform a point in place (with perspective division when w is not 1).
     */
    public void transformPoint(OPoint3D point) {
        double[] r = new double[4];
        transform4(point.getX(), point.getY(), point.getZ(), 1.0, r);
        double w = (r[3] != 0.0) ? r[3] : 1.0;
        point.setX(r[0] / w);
        point.setY(r[1] / w);
        point.setZ(r[2] / w);
    }

    /**
     * Transform a 2D point (z=0) in place.
     */
    public void transformPoint2D(OPoint2D point) {
        double[] r = new double[4];
        transform4(point.getX(), point.getY(), 0.0, 1.0, r);
        double w = (r[3] != 0.0) ? r[3] : 1.0;
        point.setXY(r[0] / w, r[1] / w);
    }

    /**
     * Transform the 8 corners of bounds and return the bounds of the result.
     */
    public OBounds3D transformBounds(OBounds3D bounds) {
        OBounds3D result = new OBounds3D();
        if (bounds == null || !bounds.isValid())
            return result;
        for (int i = 0; i < 8; i++) {
            OPoint3D corner = OPoint3D.create();
            bounds.getCorner(i, corner);
            transformPoint(corner);
            result.add(corner);
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("GLMatrix[");
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++)
                sb.append(col == 0 ? "" : ",").append(get(row, col));
            sb.append(row < 3 ? ";" : "]");
        }
        return sb.toString();
    }
}
