package com.torvibex.orbit.core.coordinate.system;

/**
 * A parameter of an operation method, held in the standard unit of its kind (metre, radian, unity).
 */
public final class ParameterValue {
    private final int code;
    private final double value;

    /**
     * Creates a parameter from a value in a unit; a null unit takes the value as standard.
     */
    public ParameterValue(int code, double value, Unit unit) {
        this.code = code;
        this.value = unit == null ? value : unit.toStandard(value);
    }

    /** Gets the parameter code. */
    public int getCode() {
        return code;
    }

    /** Gets the value in the standard unit. */
    public double getValue() {
        return value;
    }
}
