package com.torvibex.orbit.core.coordinate.system;

/**
 * A prime meridian, by its longitude from Greenwich in a unit.
 */
public final class PrimeMeridian {
    private final int code;
    private final String name;
    private final double longitude;
    private final int unitCode;

    /** Creates a prime meridian. */
    public PrimeMeridian(int code, String name, double longitude, int unitCode) {
        this.code = code;
        this.name = name;
        this.longitude = longitude;
        this.unitCode = unitCode;
    }

    /** Gets the code. */
    public int getCode() {
        return code;
    }

    /** Gets the name. */
    public String getName() {
        return name;
    }

    /** Gets the longitude from Greenwich in degrees. */
    public double getLonFromGreenwichDeg() {
        if (unitCode == 9102 || unitCode == 9122 || unitCode == 0) return longitude;
        return Math.toDegrees(Registry.getUnit(unitCode).toStandard(longitude));
    }

    @Override
    public String toString() {
        return name;
    }
}
