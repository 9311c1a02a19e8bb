package com.torvibex.tool.image.sample;

/**
 * The special sample values of a raster: the missing-data sample and the background sample.
 * Either may be undefined. A sample equal to a defined special value is not a normal sample.
 */
public final class SpecialSamples {

    /** Missing-data sample, or null when undefined. */
    private final Double missingSample;

    /** Background sample, or null when undefined. */
    private final Double backgroundSample;

    /**
     * Creates special samples with neither a missing nor a background sample.
     */
    public SpecialSamples() {
        this(null, null);
    }

    /**
     * Creates special samples.
     * @param missingSample the missing-data sample, or null when undefined.
     * @param backgroundSample the background sample, or null when undefined.
     */
    public SpecialSamples(Double missingSample, Double backgroundSample) {
        this.missingSample = missingSample;
        this.backgroundSample = backgroundSample;
    }

    /**
     * @return true when a missing-data sample is defined.
     */
    public boolean hasMissingSample() {
        return missingSample != null;
    }

    /**
     * @return the missing-data sample; NaN when undefined.
     */
    public double getMissingSample() {
        return (missingSample != null) ? missingSample.doubleValue() : Double.NaN;
    }

    /**
     * @return true when a background sample is defined.
     */
    public boolean hasBackgroundSample() {
        return backgroundSample != null;
    }

    /**
     * @return the background sample; NaN when undefined.
     */
    public double getBackgroundSample() {
        return (backgroundSample != null) ? backgroundSample.doubleValue() : Double.NaN;
    }

    /**
     * @param value a sample value.
     * @return true when the value is the missing-data sample.
     */
    boolean isMissing(double value) {
        return (missingSample != null) && same(missingSample.doubleValue(), value);
    }

    /**
     * @param value a sample value.
     * @return true when the value is the background sample.
     */
    boolean isBackground(double value) {
        return (backgroundSample != null) && same(backgroundSample.doubleValue(), value);
    }

    /**
     * @param value a sample value.
     * @return true when the value is the missing-data or the background sample.
     */
    public boolean isSpecial(double value) {
        return isMissing(value) || isBackground(value);
    }

    /**
     * @param value a sample value.
     * @return true when the value is neither the missing-data nor the background sample.
     */
    public boolean isNormal(double value) {
        return !isSpecial(value);
    }

    /* Equal values, NaN matching NaN. */
    private static boolean same(double a, double b) {
        return (a == b) || (Double.isNaN(a) && Double.isNaN(b));
    }

    @Override
    public String toString() {
        return "SpecialSamples[missing=" + missingSample + ",background=" + backgroundSample + "]";
    }
}
