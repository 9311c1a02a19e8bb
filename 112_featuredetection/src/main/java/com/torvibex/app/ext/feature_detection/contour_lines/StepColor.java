package com.torvibex.app.ext.feature_detection.contour_lines;

/**
 * One step of a stepped colour legend: the range of values that takes a colour ("a.r.g.b").
 */
public class StepColor {

    private final double minValue;
    private final double maxValue;
    private final String color;

    /**
     * @param minValue the lowest value of the step
     * @param maxValue the highest value of the step
     * @param color the colour as "alpha.red.green.blue" (0-255 each)
     */
    public StepColor(double minValue, double maxValue, String color) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.color = color;
    }

    /** @return the lowest value of the step */
    public double getMinValue() {
        return minValue;
    }

    /** @return the highest value of the step */
    public double getMaxValue() {
        return maxValue;
    }

    /** @return the colour as "alpha.red.green.blue" */
    public String getColor() {
        return color;
    }

    /** @return true when a value lies in the step (both ends included) */
    public boolean contains(double value) {
        return value >= minValue && value <= maxValue;
    }
}
