package com.torvibex.orbit.core.coordinate.system.transformation;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.Operation;
import com.torvibex.orbit.core.coordinate.system.OperationMethod;

/**
 * Molodensky-Badekas transformation (EPSG method 9636): a coordinate frame rotation about a pivot
 * point, X' = T + (1 + ds) R (X - P) + P.
 */
public final class MolodenskyBadekas extends OperationMethod {
    private final CoordinateFrameRotation rotation;
    private final double[] pivot;

    private MolodenskyBadekas(CoordinateFrameRotation rotation, double[] pivot) {
        super(9636, "Molodensky-Badekas (CF geog2D domain)", rotation.getParameterList());
        this.rotation = rotation;
        this.pivot = pivot;
    }

    /**
     * Creates the method.
     *
     * @param rx rotation about X in radians (coordinate frame convention)
     * @param ds scale difference as a ratio
     * @param px X of the pivot point in metres
     */
    public static MolodenskyBadekas create(double tx, double ty, double tz, double rx, double ry, double rz, double ds,
                                           double px, double py, double pz) {
        return new MolodenskyBadekas(CoordinateFrameRotation.create(tx, ty, tz, rx, ry, rz, ds), new double[]{px, py, pz});
    }

    /** Gets the same transformation as a position vector Helmert transformation about the origin. */
    public PositionVector toPositionVector() {
        double[] p = rotation.getParameters();
        double[][] r = rotation.rotation();
        double s = 1 + p[6];
        double[] t = new double[3];
        for (int i = 0; i < 3; i++) {
            t[i] = p[i] + pivot[i] - s * (r[i][0] * pivot[0] + r[i][1] * pivot[1] + r[i][2] * pivot[2]);
        }
        // The position vector convention takes the rotations with the opposite sign.
        return PositionVector.create(t[0], t[1], t[2], -p[3], -p[4], -p[5], p[6]);
    }

    @Override
    public void initialize(Operation operation) {
    }

    @Override
    public void forward(CRS source, Coordinate input, CRS target, Coordinate output) {
        toPositionVector().forward(source, input, target, output);
    }

    @Override
    public void reverse(CRS source, Coordinate output, CRS target, Coordinate input) {
        toPositionVector().reverse(source, output, target, input);
    }
}
