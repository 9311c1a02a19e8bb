package com.torvibex.orbit.core.coordinate.system;

/**
 * A geodetic datum (ellipsoid and prime meridian) or a vertical datum (neither).
 */
public final class Datum {
    private final int code;
    private final String name;
    private final String type;
    private final Ellipsoid ellipsoid;
    private final PrimeMeridian primeMeridian;

    /**
     * Creates a datum.
     *
     * @param type "geodetic" or "vertical"
     */
    public Datum(int code, String name, String type, Ellipsoid ellipsoid, PrimeMeridian primeMeridian) {
        this.code = code;
        this.name = name;
        this.type = type;
        this.ellipsoid = ellipsoid;
        this.primeMeridian = primeMeridian;
    }

    /** Gets the code. */
    public int getCode() {
        return code;
    }

    /** Gets the name. */
    public String getName() {
        return name;
    }

    /** Gets the type, "geodetic" or "vertical". */
    public String getType() {
        return type;
    }

    /** Gets the ellipsoid, null for a vertical datum. */
    public Ellipsoid getEllipsoid() {
        return ellipsoid;
    }

    /** Gets the prime meridian, null for a vertical datum. */
    public PrimeMeridian getPrimeMeridian() {
        return primeMeridian;
    }

    @Override
    public String toString() {
        return name;
    }
}
