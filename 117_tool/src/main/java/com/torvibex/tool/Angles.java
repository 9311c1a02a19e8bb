package com.torvibex.tool;

/**
 * Conversion and normalisation of angles in degrees and radians.
 */
public final class Angles {

    /** Two times PI. */
    private static final double TWO_PI = 2.0 * Math.PI;

    /**
     * Constructor.
     */
    private Angles() {
    }

    /**
     * Converts degrees to radians.
     * @param degrees Angle in degrees.
     * @return Angle in radians.
     */
    public static double degToRad(double degrees) {
        return degrees * (Math.PI / 180.0);
    }

    /**
     * Converts radians to degrees.
     * @param radians Angle in radians.
     * @return Angle in degrees.
     */
    public static double radToDeg(double radians) {
        return radians * (180.0 / Math.PI);
    }

    /**
     * Normalises an angle in degrees to the range [0, 360).
     * @param degrees Angle in degrees.
     * @return Equivalent angle in [0, 360).
     */
    public static double deg(double degrees) {
        double a = degrees % 360.0;
        if (a < 0.0) {
            a += 360.0;
        }
        // -0.0 and values that round up to 360 are mapped onto 0.
        return (a >= 360.0 || a == 0.0) ? 0.0 : a;
    }

    /**
     * Normalises an angle in degrees to the range [-180, 180).
     * @param degrees Angle in degrees.
     * @return Equivalent angle in [-180, 180).
     */
    public static double deg180(double degrees) {
        double a = deg(degrees);
        return (a >= 180.0) ? a - 360.0 : a;
    }

    /**
     * Normalises an angle in radians to the range [0, 2*PI).
     * @param radians Angle in radians.
     * @return Equivalent angle in [0, 2*PI).
     */
    public static double rad(double radians) {
        double a = radians % TWO_PI;
        if (a < 0.0) {
            a += TWO_PI;
        }
        return (a >= TWO_PI || a == 0.0) ? 0.0 : a;
    }
}
