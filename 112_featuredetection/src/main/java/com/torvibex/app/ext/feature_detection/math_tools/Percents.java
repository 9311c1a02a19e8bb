package com.torvibex.app.ext.feature_detection.math_tools;

/**
 * Conversions between fractions (0..1), as the detectors compute with them, and percentages
 * (0..100), as the settings panels show them.
 */
public class Percents {

    /**
     * A fraction as a percentage: 0.25 gives 25.
     * @param fraction the fraction
     * @return the percentage
     */
    public static double convertToPercent(double fraction) {
        return fraction * 100.0;
    }

    /**
     * A percentage as a fraction: 25 gives 0.25.
     * @param percent the percentage
     * @return the fraction
     */
    public static double convertFromPercent(double percent) {
        return percent / 100.0;
    }

    /**
     * A value rounded half up to a number of decimal places: 12.3456 with 2 gives 12.35.
     * @param value the value
     * @param places the number of decimal places, 0 or more
     * @return the rounded value
     */
    public static double convertToNDecimalPlaces(double value, int places) {
        if (Double.isNaN(value) || Double.isInfinite(value))
            return value;
        return new java.math.BigDecimal(Double.toString(value)).setScale(Math.max(0, places), java.math.RoundingMode.HALF_UP).doubleValue();
    }
}
