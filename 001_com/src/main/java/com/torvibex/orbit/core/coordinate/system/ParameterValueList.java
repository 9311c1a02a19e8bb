package com.torvibex.orbit.core.coordinate.system;

import java.util.ArrayList;

/**
 * The parameters of an operation method, by parameter code.
 */
public final class ParameterValueList {
    private final ArrayList<ParameterValue> values = new ArrayList<>();

    /** Creates an empty list. */
    public ParameterValueList() {
    }

    /** Adds a parameter, replacing one with the same code. */
    public void add(ParameterValue value) {
        values.removeIf(v -> v.getCode() == value.getCode());
        values.add(value);
    }

    /** Tells if a parameter is present. */
    public boolean hasValue(int code) {
        for (ParameterValue v : values) if (v.getCode() == code) return true;
        return false;
    }

    /**
     * Gets a parameter value in its standard unit.
     *
     * @throws IllegalArgumentException when the parameter is missing
     */
    public double getValue(int code) {
        for (ParameterValue v : values) if (v.getCode() == code) return v.getValue();
        throw new IllegalArgumentException("ParameterValueList : Missing parameter " + code);
    }

    /** Gets a parameter value in its standard unit, or a default when it is missing. */
    public double getValue(int code, double defaultValue) {
        for (ParameterValue v : values) if (v.getCode() == code) return v.getValue();
        return defaultValue;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("[");
        for (ParameterValue v : values) b.append(b.length() > 1 ? "," : "").append(v.getCode()).append('=').append(v.getValue());
        return b.append(']').toString();
    }
}
