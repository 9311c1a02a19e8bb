package com.torvibex.orbit.core.geom;

import com.torvibex.orbit.core.coordinate.Coordinate;

import java.awt.geom.AffineTransform;
import java.util.List;

/**
 * Fits 2D affine transforms to point pairs; see {@link com.torvibex.tool.Transforms} for the other helpers.
 */
public final class Transforms {
    /** Method name of a translation fit. */
    public static final String METHOD_TRANSLATION = "translation";
    /** Method name of a similarity fit (rotation, uniform scale and translation). */
    public static final String METHOD_SIMILARITY = "similarity";
    /** Method name of a general affine fit. */
    public static final String METHOD_AFFINE = "affine";

    private Transforms() {
    }

    /**
     * Fits the transform that maps source points onto target points by least squares.
     *
     * @param method {@link #METHOD_TRANSLATION}, {@link #METHOD_SIMILARITY} or {@link #METHOD_AFFINE}
     */
    public static AffineTransform find(String method, List<Coordinate> source, List<Coordinate> target) {
        int n = source.size();
        if (n == 0 || n != target.size()) {
            throw new IllegalArgumentException("Transforms : Source and target need the same number of points, not " + n + " and " + target.size());
        }
        if (METHOD_TRANSLATION.equalsIgnoreCase(method)) {
            double dx = 0, dy = 0;
            for (int i = 0; i < n; i++) {
                dx += target.get(i).getX() - source.get(i).getX();
                dy += target.get(i).getY() - source.get(i).getY();
            }
            return AffineTransform.getTranslateInstance(dx / n, dy / n);
        }
        if (METHOD_SIMILARITY.equalsIgnoreCase(method)) {
            // x' = a x - b y + tx, y' = b x + a y + ty
            double[][] ata = new double[4][4];
            double[] atb = new double[4];
            for (int i = 0; i < n; i++) {
                double x = source.get(i).getX(), y = source.get(i).getY();
                addRow(ata, atb, new double[]{x, -y, 1, 0}, target.get(i).getX());
                addRow(ata, atb, new double[]{y, x, 0, 1}, target.get(i).getY());
            }
            double[] p = solve(ata, atb);
            return new AffineTransform(p[0], p[1], -p[1], p[0], p[2], p[3]);
        }
        if (METHOD_AFFINE.equalsIgnoreCase(method)) {
            double[][] ata = new double[3][3];
            double[] bx = new double[3], by = new double[3];
            double[][] atb = new double[3][3];
            for (int i = 0; i < n; i++) {
                double[] row = {source.get(i).getX(), source.get(i).getY(), 1};
                addRow(ata, bx, row, target.get(i).getX());
                addRow(atb, by, row, target.get(i).getY());
            }
            double[] px = solve(ata, bx);
            double[] py = solve(atb, by);
            return new AffineTransform(px[0], py[0], px[1], py[1], px[2], py[2]);
        }
        throw new IllegalArgumentException("Transforms : Unknown transform method '" + method + "'");
    }

    /** Adds one observation row to normal equations. */
    static void addRow(double[][] ata, double[] atb, double[] row, double value) {
        for (int i = 0; i < row.length; i++) {
            for (int j = 0; j < row.length; j++) ata[i][j] += row[i] * row[j];
            atb[i] += row[i] * value;
        }
    }

    /**
     * Solves a square linear system by Gaussian elimination with partial pivoting.
     *
     * @throws IllegalArgumentException when the system is singular (too few or degenerate points)
     */
    static double[] solve(double[][] matrix, double[] vector) {
        int n = vector.length;
        double[][] a = new double[n][];
        for (int i = 0; i < n; i++) a[i] = matrix[i].clone();
        double[] b = vector.clone();
        for (int col = 0; col < n; col++) {
            int pivot = col;
            for (int row = col + 1; row < n; row++) if (Math.abs(a[row][col]) > Math.abs(a[pivot][col])) pivot = row;
            if (Math.abs(a[pivot][col]) < 1.0e-12) {
                throw new IllegalArgumentException("Transforms : The points do not define the transform");
            }
            double[] tr = a[col]; a[col] = a[pivot]; a[pivot] = tr;
            double tb = b[col]; b[col] = b[pivot]; b[pivot] = tb;
            for (int row = col + 1; row < n; row++) {
                double f = a[row][col] / a[col][col];
                for (int k = col; k < n; k++) a[row][k] -= f * a[col][k];
                b[row] -= f * b[col];
            }
        }
        double[] x = new double[n];
        for (int row = n - 1; row >= 0; row--) {
            double sum = b[row];
            for (int k = row + 1; k < n; k++) sum -= a[row][k] * x[k];
            x[row] = sum / a[row][row];
        }
        return x;
    }
}
