package com.torvibex.orbit.core.coordinate;

/**
 * A length unit of coordinates, identified by a small code (0 is the meter).
 */
public final class CoordinateUnit {
    /** Meter, code 0. */
    public static final CoordinateUnit _METER = new CoordinateUnit(0, "meter", "m", 1.0);
    /** Kilometer, code 1. */
    public static final CoordinateUnit _KILOMETER = new CoordinateUnit(1, "kilometer", "km", 1000.0);
    /** International foot, code 2. */
    public static final CoordinateUnit _FOOT = new CoordinateUnit(2, "foot", "ft", 0.3048);
    /** US survey foot, code 3. */
    public static final CoordinateUnit _FOOT_US = new CoordinateUnit(3, "US survey foot", "ftUS", 1200.0 / 3937.0);
    /** Inch, code 4. */
    public static final CoordinateUnit _INCH = new CoordinateUnit(4, "inch", "in", 0.0254);
    /** Yard, code 5. */
    public static final CoordinateUnit _YARD = new CoordinateUnit(5, "yard", "yd", 0.9144);
    /** Statute mile, code 6. */
    public static final CoordinateUnit _MILE = new CoordinateUnit(6, "mile", "mi", 1609.344);

    private static final CoordinateUnit[] units = {_METER, _KILOMETER, _FOOT, _FOOT_US, _INCH, _YARD, _MILE};

    private final int code;
    private final String name;
    private final String abbreviation;
    private final double meterPerUnit;

    private CoordinateUnit(int code, String name, String abbreviation, double meterPerUnit) {
        this.code = code;
        this.name = name;
        this.abbreviation = abbreviation;
        this.meterPerUnit = meterPerUnit;
    }

    /**
     * Returns the unit of a code.
     *
     * @throws IllegalArgumentException for an unknown code
     */
    public static CoordinateUnit getByCode(int code) {
        for (CoordinateUnit unit : units) {
            if (unit.code == code) return unit;
        }
        throw new IllegalArgumentException("CoordinateUnit : Unknown unit code " + code);
    }

    /** Gets the code. */
    public int getCode() {
        return code;
    }

    /** Gets the name. */
    public String getName() {
        return name;
    }

    /** Gets the abbreviation, such as m or ft. */
    public String getAbbreviation() {
        return abbreviation;
    }

    /** Gets the number of meters in one unit. */
    public double getMeterPerUnit() {
        return meterPerUnit;
    }

    /**
     * Gets the number of these units in one other unit; the inch gives 39.37... per meter.
     */
    public double getUnitsPerOther(CoordinateUnit other) {
        return other.meterPerUnit / meterPerUnit;
    }

    /**
     * Converts a value in this unit into the other unit.
     */
    public double toOther(double value, CoordinateUnit other) {
        return value * meterPerUnit / other.meterPerUnit;
    }

    @Override
    public String toString() {
        return name;
    }
}
