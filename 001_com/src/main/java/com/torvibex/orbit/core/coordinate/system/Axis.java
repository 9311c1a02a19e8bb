package com.torvibex.orbit.core.coordinate.system;

/**
 * An axis of a coordinate system.
 */
public final class Axis {
    private final int code;
    private final String axisName;
    private final String axisOrientation;
    private final String abbreviation;
    private final int unitCode;
    private final int order;

    /**
     * Creates an axis.
     *
     * @param axisOrientation such as "east", "north" or "up"
     * @param order position of the axis, from 1
     */
    public Axis(int code, String axisName, String axisOrientation, String abbreviation, int unitCode, int order) {
        this.code = code;
        this.axisName = axisName;
        this.axisOrientation = axisOrientation;
        this.abbreviation = abbreviation;
        this.unitCode = unitCode;
        this.order = order;
    }

    /** Gets the code. */
    public int getCode() {
        return code;
    }

    /** Gets the name. */
    public String getAxisName() {
        return axisName;
    }

    /** Gets the orientation. */
    public String getAxisOrientation() {
        return axisOrientation;
    }

    /** Gets the abbreviation. */
    public String getAbbreviation() {
        return abbreviation;
    }

    /** Gets the code of the unit. */
    public int getUnitCode() {
        return unitCode;
    }

    /** Gets the position, from 1. */
    public int getOrder() {
        return order;
    }
}
