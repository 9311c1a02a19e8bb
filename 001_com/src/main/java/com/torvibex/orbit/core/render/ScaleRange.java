package com.torvibex.orbit.core.render;

/**
 * A range of map scales, as scale denominators (2000 for 1:2000), in which something is shown.
 * A null limit means no limit on that side.
 */
public final class ScaleRange {

    private Double smallestScale;
    private Double largestScale;

    /**
     * Creates a scale range.
     * @param smallestScale The largest denominator shown (zoomed out the most), or null.
     * @param largestScale The smallest denominator shown (zoomed in the most), or null.
     */
    public ScaleRange(Double smallestScale, Double largestScale) {
        this.smallestScale = smallestScale;
        this.largestScale = largestScale;
    }

    /** @return The smallest scale (largest denominator), or null. */
    public Double getSmallestScale() {
        return smallestScale;
    }

    /** @param smallestScale The smallest scale (largest denominator), or null. */
    public void setSmallestScale(Double smallestScale) {
        this.smallestScale = smallestScale;
    }

    /** @return The largest scale (smallest denominator), or null. */
    public Double getLargestScale() {
        return largestScale;
    }

    /** @param largestScale The largest scale (smallest denominator), or null. */
    public void setLargestScale(Double largestScale) {
        this.largestScale = largestScale;
    }

    /**
     * Checks a scale denominator against the range.
     * @param scaleDenominator The denominator, such as 2000 for 1:2000.
     * @return True if it lies in the range (limits included).
     */
    public boolean isVisible2D(double scaleDenominator) {
        if (smallestScale != null && scaleDenominator > smallestScale.doubleValue()) {
            return false;
        }
        if (largestScale != null && scaleDenominator < largestScale.doubleValue()) {
            return false;
        }
        return true;
    }

    /**
     * Checks the scale of a view against the range. Views without a single map scale
     * (perspective views, views without a system area) are always in range.
     * @param view The view.
     * @return True if the view scale lies in the range.
     */
    public boolean isVisible(ViewDefinition view) {
        if (view.is3D() || !view.hasSystemArea() || view.getScale() <= 0.0) {
            return true;
        }
        return isVisible2D(view.getInverseScale());
    }

    @Override
    public String toString() {
        return "[ScaleRange:smallest=" + smallestScale + ",largest=" + largestScale + "]";
    }
}
