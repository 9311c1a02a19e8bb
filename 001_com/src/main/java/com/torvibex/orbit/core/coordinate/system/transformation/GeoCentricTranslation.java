/*
 * Shifts geocentric coordinates by a fixed translation. forward adds tx, ty and tz to X, Y and Z,
 * and reverse subtracts them, so reverse exactly undoes forward. The three values are stored
 * twice: in an array for the arithmetic, and in a parameter list under codes 8605 to 8607 that is
 * handed to the base class.
 */
package com.torvibex.orbit.core.coordinate.system.transformation;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.Operation;
import com.torvibex.orbit.core.coordinate.system.OperationMethod;
import com.torvibex.orbit.core.coordinate.system.ParameterValue;
import com.torvibex.orbit.core.coordinate.system.ParameterValueList;

/**
 * Translation of geocentric coordinates (EPSG method 9603).
 */
public final class GeoCentricTranslation extends OperationMethod {
    private final double[] parameters;

    private GeoCentricTranslation(double tx, double ty, double tz) {
        super(9603, "Geocentric translations (geog2D domain)", list(tx, ty, tz));
        // forward and reverse read this array, not the parameter list.
        this.parameters = new double[]{tx, ty, tz};
    }

    /** Creates the translation, in metres. */
    public static GeoCentricTranslation create(double tx, double ty, double tz) {
        return new GeoCentricTranslation(tx, ty, tz);
    }

    private static ParameterValueList list(double tx, double ty, double tz) {
        ParameterValueList list = new ParameterValueList();
        list.add(new ParameterValue(8605, tx, null));
        list.add(new ParameterValue(8606, ty, null));
        list.add(new ParameterValue(8607, tz, null));
        return list;
    }

    /** Gets tx, ty and tz in metres. */
    public double[] getParameters() {
        // A copy is returned, so changing the result does not alter the translation that forward
        // and reverse use.
        return parameters.clone();
    }

    /**
     * Nothing to prepare: the translation needs no state beyond the three values.
     */
    @Override
    public void initialize(Operation operation) {
    }

    @Override
    public void forward(CRS source, Coordinate input, CRS target, Coordinate output) {
        // With tx at 100, an input X of 6378137 gives an output X of 6378237. Z is read and
        // written like X and Y.
        output.setX(input.getX() + parameters[0]);
        output.setY(input.getY() + parameters[1]);
        output.setZ(input.getZ() + parameters[2]);
    }

    @Override
    public void reverse(CRS source, Coordinate output, CRS target, Coordinate input) {
        // Here values are read from the parameter named input and written to the one named output;
        // with tx at 100, X 6378237 becomes 6378137.
        output.setX(input.getX() - parameters[0]);
        output.setY(input.getY() - parameters[1]);
        output.setZ(input.getZ() - parameters[2]);
    }
}
