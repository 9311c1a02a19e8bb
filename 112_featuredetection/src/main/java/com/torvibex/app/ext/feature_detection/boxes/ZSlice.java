package com.torvibex.app.ext.feature_detection.boxes;

/**
 * One horizontal slice of a {@link ZDistribution}: the heights from its base up to (not
 * including) the base plus the slice thickness, with the number, the lowest and the highest of
 * the heights added to it.
 */
public class ZSlice {

    /** The base of the slice. */
    private final double zMin;
    private int count;
    private double minValue = Double.NaN;
    private double maxValue = Double.NaN;

    /**
     * @param zMin the base of the slice (a multiple of the slice thickness)
     */
    public ZSlice(double zMin) {
        this.zMin = zMin;
    }

    /**
     * Adds a height to the slice.
     * @param z the height
     */
    protected void add(double z) {
        count++;
        if (Double.isNaN(minValue) || z < minValue) minValue = z;
        if (Double.isNaN(maxValue) || z > maxValue) maxValue = z;
    }

    /**
     * @param z a height
     * @param thickness the slice thickness
     * @return true when the height belongs to this slice
     */
    protected boolean isRangeZ(double z, double thickness) {
        return z >= zMin && z < zMin + thickness;
    }

    /** @return the base of the slice */
    protected double getZMin() {
        return zMin;
    }

    /** @return the number of heights added */
    protected int getCoordinateCount() {
        return count;
    }

    /** @return the lowest height added, the base when none was */
    protected double getMinZValue() {
        return count == 0 ? zMin : minValue;
    }

    /** @return the highest height added, the base when none was */
    protected double getMaxZValue() {
        return count == 0 ? zMin : maxValue;
    }
}
