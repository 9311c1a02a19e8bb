package com.torvibex.orbit.core.coordinate.system;

/**
 * A unit of measure with its factor to the standard unit of its kind (metre, radian or unity):
 * standard = value * b / c. The sexagesimal units 9110 (DDD.MMSSsss) and 9111 (DDD.MMmm) convert
 * their packed values to radians.
 */
public final class Unit {
    private final int code;
    private final String name;
    private final String abbreviation;
    private final String type;
    private final int targetCode;
    private final double factorB;
    private final double factorC;

    /**
     * Creates a unit.
     *
     * @param type the kind, such as "length", "angle" or "scale"
     * @param targetCode the code of the standard unit of the kind
     */
    public Unit(int code, String name, String abbreviation, String type, int targetCode, double factorB, double factorC) {
        this.code = code;
        this.name = name;
        this.abbreviation = abbreviation;
        this.type = type;
        this.targetCode = targetCode;
        this.factorB = factorB;
        this.factorC = factorC;
    }

    /** Gets the code. */
    public int getCode() {
        return code;
    }

    /** Gets the name. */
    public String getName() {
        return name;
    }

    /** Gets the abbreviation. */
    public String getAbbreviation() {
        return abbreviation;
    }

    /** Gets the kind, such as "length" or "angle". */
    public String getType() {
        return type;
    }

    /** Gets the code of the standard unit of the kind. */
    public int getTargetCode() {
        return targetCode;
    }

    /** Converts a value in this unit into the standard unit. */
    public double toStandard(double value) {
        if (code == 9110 || code == 9111) return Math.toRadians(sexagesimalToDegrees(value, code == 9110));
        return value * factorB / factorC;
    }

    /** Converts a value in the standard unit into this unit. */
    public double fromStandard(double value) {
        if (code == 9110 || code == 9111) return degreesToSexagesimal(Math.toDegrees(value), code == 9110);
        return value * factorC / factorB;
    }

    private static double sexagesimalToDegrees(double value, boolean withSeconds) {
        double sign = Math.signum(value);
        double v = Math.abs(value) + 1.0e-12;
        double deg = Math.floor(v);
        double rest = (v - deg) * 100.0;
        double min = withSeconds ? Math.floor(rest) : rest;
        double sec = withSeconds ? (rest - min) * 100.0 : 0.0;
        return sign * (deg + min / 60.0 + sec / 3600.0);
    }

    private static double degreesToSexagesimal(double degrees, boolean withSeconds) {
        double sign = Math.signum(degrees);
        double v = Math.abs(degrees);
        double deg = Math.floor(v);
        double minutes = (v - deg) * 60.0;
        if (!withSeconds) return sign * (deg + minutes / 100.0);
        double min = Math.floor(minutes);
        double sec = (minutes - min) * 60.0;
        return sign * (deg + min / 100.0 + sec / 10000.0);
    }

    @Override
    public String toString() {
        return name;
    }
}
