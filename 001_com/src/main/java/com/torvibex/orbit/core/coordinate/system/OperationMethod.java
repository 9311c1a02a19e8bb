package com.torvibex.orbit.core.coordinate.system;

import com.torvibex.orbit.core.coordinate.Coordinate;

/**
 * The method of a coordinate operation. A projection goes forward from geographic coordinates
 * (longitude and latitude in radians from the prime meridian, height) to projected metres; a
 * transformation goes forward from geocentric coordinates of its source datum to those of its
 * target datum.
 */
public abstract class OperationMethod {
    private final int code;
    private final String name;
    private final ParameterValueList parameterList;

    /**
     * Creates a method.
     *
     * @param parameterList the parameters, or null for a method without parameters
     */
    protected OperationMethod(int code, String name, ParameterValueList parameterList) {
        this.code = code;
        this.name = name;
        this.parameterList = parameterList;
    }

    /** Gets the method code. */
    public int getCode() {
        return code;
    }

    /** Gets the method name. */
    public String getName() {
        return name;
    }

    /** Gets the parameters, or null. */
    public ParameterValueList getParameterList() {
        return parameterList;
    }

    /**
     * Prepares the method for the CRSs of its operation.
     *
     * @throws Exception when the operation lacks what the method needs
     */
    public abstract void initialize(Operation operation) throws Exception;

    /**
     * Applies the method from a source coordinate into a target coordinate (which may be the same object).
     */
    public abstract void forward(CRS source, Coordinate input, CRS target, Coordinate output) throws Exception;

    /**
     * Applies the method backward: from a coordinate of the target into one of the source (which may be the same object).
     */
    public abstract void reverse(CRS source, Coordinate output, CRS target, Coordinate input) throws Exception;

    /**
     * Tells if another method does the same: same class and parameters.
     */
    public boolean isCompatible(OperationMethod other) {
        if (other == null || other.getClass() != getClass()) return false;
        if (parameterList == null || other.parameterList == null) return parameterList == other.parameterList;
        return parameterList.toString().equals(other.parameterList.toString());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + (parameterList == null ? "" : parameterList.toString());
    }
}
