package com.torvibex.orbit.core.coordinate.system.transformation;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.Operation;
import com.torvibex.orbit.core.coordinate.system.OperationMethod;
import com.torvibex.orbit.core.coordinate.system.ParameterValue;
import com.torvibex.orbit.core.coordinate.system.ParameterValueList;

/**
 * Seven-parameter Helmert transformation of geocentric coordinates, position vector convention
 * (EPSG method 9606): X' = T + (1 + ds) R X with rotations in radians and ds as a ratio.
 */
public class PositionVector extends OperationMethod {
    /** Translations in metres, rotations in radians, scale difference as a ratio. */
    private final double[] parameters;

    /** Creates the method from its seven parameters. */
    protected PositionVector(int code, String name, double[] parameters) {
        super(code, name, toList(parameters));
        this.parameters = parameters.clone();
    }

    /**
     * Creates the method.
     *
     * @param rx rotation about X in radians
     * @param ds scale difference as a ratio (1 ppm is 1e-6)
     */
    public static PositionVector create(double tx, double ty, double tz, double rx, double ry, double rz, double ds) {
        return new PositionVector(9606, "Position Vector transformation (geog2D domain)", new double[]{tx, ty, tz, rx, ry, rz, ds});
    }

    private static ParameterValueList toList(double[] p) {
        ParameterValueList list = new ParameterValueList();
        int[] codes = {8605, 8606, 8607, 8608, 8609, 8610, 8611};
        for (int i = 0; i < p.length; i++) list.add(new ParameterValue(codes[i], p[i], null));
        return list;
    }

    /** Gets tx, ty, tz (metres), rx, ry, rz (radians) and ds (ratio). */
    public double[] getParameters() {
        return parameters.clone();
    }

    /** Gets the rotation matrix applied to positions. */
    protected double[][] rotation() {
        double rx = parameters[3], ry = parameters[4], rz = parameters[5];
        return new double[][]{{1, -rz, ry}, {rz, 1, -rx}, {-ry, rx, 1}};
    }

    @Override
    public void initialize(Operation operation) {
    }

    @Override
    public void forward(CRS source, Coordinate input, CRS target, Coordinate output) {
        double[][] r = rotation();
        double s = 1 + parameters[6];
        double x = input.getX(), y = input.getY(), z = input.getZ();
        output.setX(parameters[0] + s * (r[0][0] * x + r[0][1] * y + r[0][2] * z));
        output.setY(parameters[1] + s * (r[1][0] * x + r[1][1] * y + r[1][2] * z));
        output.setZ(parameters[2] + s * (r[2][0] * x + r[2][1] * y + r[2][2] * z));
    }

    @Override
    public void reverse(CRS source, Coordinate output, CRS target, Coordinate input) {
        double[][] r = rotation();
        double s = 1 + parameters[6];
        double x = (input.getX() - parameters[0]) / s, y = (input.getY() - parameters[1]) / s, z = (input.getZ() - parameters[2]) / s;
        // Exact inverse of the 3x3 matrix by cofactors.
        double a = r[0][0], b = r[0][1], c = r[0][2], d = r[1][0], e = r[1][1], f = r[1][2], g = r[2][0], h = r[2][1], k = r[2][2];
        double det = a * (e * k - f * h) - b * (d * k - f * g) + c * (d * h - e * g);
        output.setX(((e * k - f * h) * x - (b * k - c * h) * y + (b * f - c * e) * z) / det);
        output.setY((-(d * k - f * g) * x + (a * k - c * g) * y - (a * f - c * d) * z) / det);
        output.setZ(((d * h - e * g) * x - (a * h - b * g) * y + (a * e - b * d) * z) / det);
    }
}
