package com.torvibex.tool.image.sample;

/**
 * One sample value of a raster band, together with its kind: a normal sample, the missing-data
 * sample or the background sample of the raster it was read from.
 */
public final class SampleValue {

    /* Kinds of sample. */
    static final int NORMAL = 0;
    static final int MISSING = 1;
    static final int BACKGROUND = 2;

    private double value;
    private int kind;

    private SampleValue(double value) {
        this.value = value;
        this.kind = NORMAL;
    }

    /**
     * Creates a normal sample.
     * @param value the sample value.
     * @return the sample.
     */
    public static SampleValue create(double value) {
        return new SampleValue(value);
    }

    /**
     * @return the sample value.
     */
    public double getValue() {
        return value;
    }

    /**
     * Sets the value, which makes this a normal sample.
     * @param value the new value.
     */
    public void setValue(double value) {
        this.value = value;
        this.kind = NORMAL;
    }

    /**
     * Sets a value read from a raster, classified against the raster's special samples.
     * @param value the value read.
     * @param specials the special samples of the raster, may be null.
     */
    public void setValue(double value, SpecialSamples specials) {
        this.value = value;
        if (specials == null) kind = NORMAL;
        else if (specials.isMissing(value)) kind = MISSING;
        else if (specials.isBackground(value)) kind = BACKGROUND;
        else kind = NORMAL;
    }

    /**
     * @return the value rounded to an 8-bit integer, clamped to 0..255.
     */
    public int getInt1Value() {
        long v = Math.round(value);
        if (v < 0) return 0;
        if (v > 255) return 255;
        return (int)v;
    }

    /**
     * @return true for a normal sample, false for a missing-data or background sample.
     */
    public boolean isNormal() {
        return kind == NORMAL;
    }

    /**
     * @return true for the missing-data sample.
     */
    public boolean isMissing() {
        return kind == MISSING;
    }

    /**
     * @return true for the background sample.
     */
    public boolean isBackground() {
        return kind == BACKGROUND;
    }

    /* Sets value and kind together. */
    void set(double value, int kind) {
        this.value = value;
        this.kind = kind;
    }

    /**
     * Copies value and kind into another sample.
     * @param target the sample to set.
     */
    public void copyTo(SampleValue target) {
        target.value = value;
        target.kind = kind;
    }

    @Override
    public String toString() {
        return (kind == MISSING) ? "missing(" + value + ")" : (kind == BACKGROUND) ? "background(" + value + ")" : "" + value;
    }
}
