/*
 * Fits a 3D transform that maps source coordinates onto target coordinates, either as the mean
 * translation or as a least-squares affine fit. The affine fit builds one 4x4 normal matrix from
 * homogeneous source rows (x, y, z, 1) and one right-hand side per target axis. Each side is
 * solved with Transforms.solve, and the three solutions become the matrix rows.
 */
package com.torvibex.orbit.core.geom;

import com.torvibex.orbit.core.coordinate.Coordinate;

import java.util.List;

/**
 * Fits 3D transforms to point pairs.
 */
public final class Transforms3D {
    private Transforms3D() {
    }

    /**
     * Fits the transform that maps source points onto target points by least squares.
     *
     * @param method {@link Transforms#METHOD_TRANSLATION} or {@link Transforms#METHOD_AFFINE}
     */
    public static Transform3D find(String method, List<Coordinate> source, List<Coordinate> target) {
        int n = source.size();
        // An empty list is rejected here, so the divisions by n below never divide by zero.
        if (n == 0 || n != target.size()) {
            throw new IllegalArgumentException("Transforms3D : Source and target need the same number of points, not " + n + " and " + target.size());
        }
        if (Transforms.METHOD_TRANSLATION.equalsIgnoreCase(method)) {
            double dx = 0, dy = 0, dz = 0;
            for (int i = 0; i < n; i++) {
                dx += target.get(i).getX() - source.get(i).getX();
                dy += target.get(i).getY() - source.get(i).getY();
                dz += target.get(i).getZ() - source.get(i).getZ();
            }
            // With sources (0,0,0) and (1,0,0) and targets (2,1,0) and (3,1,2), the sums are 4, 2
            // and 2, giving the translation (2, 1, 1).
            return Transform3D.createTranslation(dx / n, dy / n, dz / n);
        }
        if (Transforms.METHOD_AFFINE.equalsIgnoreCase(method)) {
            double[][] ata = new double[4][4];
            double[][] atb = new double[3][4];
            for (int i = 0; i < n; i++) {
                Coordinate s = source.get(i), t = target.get(i);
                double[] row = {s.getX(), s.getY(), s.getZ(), 1};
                double[] values = {t.getX(), t.getY(), t.getZ()};
                for (int a = 0; a < 4; a++) {
                    for (int b = 0; b < 4; b++) ata[a][b] += row[a] * row[b];
                    for (int k = 0; k < 3; k++) atb[k][a] += row[a] * values[k];
                }
            }
            double[][] rows = new double[3][];
            // Transforms.solve clones its inputs, so the same ata can serve all three axes; a
            // singular system throws IllegalArgumentException.
            for (int k = 0; k < 3; k++) rows[k] = Transforms.solve(ata, atb[k]);
            // Column j takes the j-th coefficient of each axis row, so the fourth column holds the
            // translation.
            return Transform3D.createWithColumns(new OPoint3D(rows[0][0], rows[1][0], rows[2][0], false),
                    new OPoint3D(rows[0][1], rows[1][1], rows[2][1], false),
                    new OPoint3D(rows[0][2], rows[1][2], rows[2][2], false),
                    new OPoint3D(rows[0][3], rows[1][3], rows[2][3], false));
        }
        // Any other method, including similarity or null, ends here.
        throw new IllegalArgumentException("Transforms3D : Unknown transform method '" + method + "'");
    }
}
