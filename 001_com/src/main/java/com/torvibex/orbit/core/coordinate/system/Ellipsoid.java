package com.torvibex.orbit.core.coordinate.system;

import com.torvibex.orbit.core.coordinate.Coordinate;

/**
 * A reference ellipsoid, given by its semi-major axis and either its inverse flattening or its
 * semi-minor axis. Geographic coordinates are X longitude and Y latitude in radians and Z the
 * height above the ellipsoid; geocentric ones are X, Y and Z in metres.
 */
public final class Ellipsoid {
    private final int code;
    private final String name;
    private final int unitCode;
    private final double a;
    private final double b;
    private final double invF;
    private final double e2;

    /**
     * Creates an ellipsoid; an inverse flattening of 0 takes the semi-minor axis instead (a sphere
     * when both are 0 or equal to a).
     */
    public Ellipsoid(int code, String name, int unitCode, double a, double invF, double b) {
        this.code = code;
        this.name = name;
        this.unitCode = unitCode;
        this.a = a;
        if (invF != 0) {
            this.invF = invF;
            this.b = a * (1 - 1 / invF);
        } else if (b != 0 && b != a) {
            this.b = b;
            this.invF = a / (a - b);
        } else {
            this.b = a;
            this.invF = 0;
        }
        double f = this.invF == 0 ? 0 : 1 / this.invF;
        this.e2 = f * (2 - f);
    }

    /** Gets the code. */
    public int getCode() {
        return code;
    }

    /** Gets the name. */
    public String getName() {
        return name;
    }

    /** Gets the code of the unit of the axes. */
    public int getUnitCode() {
        return unitCode;
    }

    /** Gets the semi-major axis. */
    public double getA() {
        return a;
    }

    /** Gets the semi-minor axis. */
    public double getB() {
        return b;
    }

    /** Gets the inverse flattening, 0 for a sphere. */
    public double getInvF() {
        return invF;
    }

    /** Gets the squared eccentricity. */
    public double getE2() {
        return e2;
    }

    /** Converts geographic coordinates (radians, height) into geocentric ones; both may be the same object. */
    public void toGeoCentric(Coordinate geographic, Coordinate geocentric) {
        double lon = geographic.getX(), lat = geographic.getY(), h = geographic.getZ();
        double sinLat = Math.sin(lat), cosLat = Math.cos(lat);
        double n = a / Math.sqrt(1 - e2 * sinLat * sinLat);
        double x = (n + h) * cosLat * Math.cos(lon);
        double y = (n + h) * cosLat * Math.sin(lon);
        double z = (n * (1 - e2) + h) * sinLat;
        geocentric.setX(x);
        geocentric.setY(y);
        geocentric.setZ(z);
    }

    /** Converts geocentric coordinates into geographic ones (radians, height); both may be the same object. */
    public void toGeoGraphic(Coordinate geocentric, Coordinate geographic) {
        double x = geocentric.getX(), y = geocentric.getY(), z = geocentric.getZ();
        double p = Math.hypot(x, y);
        double lon = Math.atan2(y, x);
        double lat = Math.atan2(z, p * (1 - e2));
        double h = 0;
        // Fixed-point iteration on latitude; converges to sub-millimetre in a few steps.
        for (int i = 0; i < 10; i++) {
            double sinLat = Math.sin(lat);
            double n = a / Math.sqrt(1 - e2 * sinLat * sinLat);
            double cosLat = Math.cos(lat);
            h = Math.abs(cosLat) > 1.0e-10 ? p / cosLat - n : Math.abs(z) - n * (1 - e2);
            double next = Math.atan2(z, p * (1 - e2 * n / (n + h)));
            if (Math.abs(next - lat) < 1.0e-14) {
                lat = next;
                break;
            }
            lat = next;
        }
        double sinLat = Math.sin(lat);
        double n = a / Math.sqrt(1 - e2 * sinLat * sinLat);
        double cosLat = Math.cos(lat);
        h = Math.abs(cosLat) > 1.0e-10 ? p / cosLat - n : Math.abs(z) - n * (1 - e2);
        geographic.setX(lon);
        geographic.setY(lat);
        geographic.setZ(h);
    }

    @Override
    public String toString() {
        return name + " (a=" + a + ", 1/f=" + invF + ")";
    }
}
