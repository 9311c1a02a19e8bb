package com.torvibex.orbit.core.coordinate.system.transformation;

/**
 * Seven-parameter Helmert transformation, coordinate frame rotation convention (EPSG method 9607):
 * the rotations turn the frame, so they act with the opposite sign of {@link PositionVector}.
 */
public final class CoordinateFrameRotation extends PositionVector {
    private CoordinateFrameRotation(double[] parameters) {
        super(9607, "Coordinate Frame rotation (geog2D domain)", parameters);
    }

    /**
     * Creates the method.
     *
     * @param rx rotation about X in radians
     * @param ds scale difference as a ratio
     */
    public static CoordinateFrameRotation create(double tx, double ty, double tz, double rx, double ry, double rz, double ds) {
        return new CoordinateFrameRotation(new double[]{tx, ty, tz, rx, ry, rz, ds});
    }

    @Override
    protected double[][] rotation() {
        double[] p = getParameters();
        double rx = p[3], ry = p[4], rz = p[5];
        return new double[][]{{1, rz, -ry}, {-rz, 1, rx}, {ry, -rx, 1}};
    }
}
