/*
 * Implements the raster interface on two primitives that subclasses supply: get reads one band of
 * the pixel at a linear index, and put stores one. Each typed getter and setter, each sample and
 * pixel access and copyPixel turns the cursor into that index and calls these. Each write passes
 * through fit first, so put only ever receives a value already rounded and clamped for the data
 * type code. When a missing or background sample is written and the given special samples define a
 * value for it, that value is stored.
 */
package com.torvibex.tool.image.raster;

import com.torvibex.tool.image.ImageColorModel;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.sample.SampleValue;
import com.torvibex.tool.image.sample.SpecialSamples;

import java.awt.image.BufferedImage;

/**
 * Common part of the rasters of this package: every access goes through the sample value of a
 * pixel index and band, and values written are rounded and clamped to the sample data type.
 */
abstract class AbstractRaster implements ImageSampleRaster {

    protected final ImageSampleModel sampleModel;
    protected final ImageColorModel colorModel;
    protected final int width;
    protected final int height;
    protected final int bands;
    protected final int dataType;

    AbstractRaster(ImageSampleModel sampleModel, ImageColorModel colorModel, int width, int height) {
        // A zero width or height is accepted and gives an empty raster; only negative sizes fail.
        if (width < 0 || height < 0)
            throw new IllegalArgumentException(getClass().getSimpleName() + " : Invalid size (" + width + "," + height + ")");
        this.sampleModel = sampleModel;
        // With no color model given, one is derived from the sample model, so getColorModel never
        // returns null after construction.
        this.colorModel = (colorModel != null) ? colorModel : ImageColorModel.createDefault(sampleModel);
        this.width = width;
        this.height = height;
        // The band count bounds the loops in getPixel, setPixel and copyPixel.
        this.bands = sampleModel.getSamplesPerPixel();
        this.dataType = sampleModel.getSampleDataType();
    }

    /** Reads the sample of a band at a pixel index. */
    abstract double get(int pixel, int band);

    /** Writes the sample of a band at a pixel index, the value already fitted to the data type. */
    abstract void put(int pixel, int band, double value);

    /* Rounds and clamps a value to the sample data type. */
    final double fit(double value) {
        // Code 101 turns any nonzero value into 1, and the clamped codes round with rint before
        // clamping. For example, fit(300.6) under 102 gives rint 301, clamped to 255. Code 108
        // only narrows to float precision, and unknown codes pass through unchanged.
        switch (dataType) {
            case 101: return (value != 0) ? 1 : 0;
            case 102: return clamp(value, 0, 255);
            case 103: return clamp(value, -128, 127);
            case 104: return clamp(value, 0, 65535);
            case 105: return clamp(value, -32768, 32767);
            case 106: return clamp(value, 0, 4294967295.0);
            case 107: return clamp(value, Integer.MIN_VALUE, Integer.MAX_VALUE);
            case 108: return (float)value;
            default: return value;
        }
    }

    private static double clamp(double value, double min, double max) {
        // NaN has no integer value, so it is stored as 0 for every clamped type.
        if (Double.isNaN(value)) return 0;
        double v = Math.rint(value);
        return (v < min) ? min : (v > max) ? max : v;
    }

    /**
     * Setters go through here rather than put, which keeps each subclass's put free of range
     * checks.
     */
    final void set(int pixel, int band, double value) {
        put(pixel, band, fit(value));
    }

    @Override
    public final int getWidth() {
        return width;
    }

    @Override
    public final int getHeight() {
        return height;
    }

    @Override
    public final ImageSampleModel getSampleModel() {
        return sampleModel;
    }

    @Override
    public final ImageColorModel getColorModel() {
        return colorModel;
    }

    @Override
    public final RasterCursor createCursor() {
        // The cursor takes this raster's width, so its index is y * width + x and fits the
        // subclasses' pixel index.
        return new RasterCursor(width);
    }

    @Override
    public BufferedImage asBufferedImage() throws Exception {
        return BufferedImages.create(this, true);
    }

    @Override
    public final int getBit(RasterCursor cursor, int numBand) {
        // Any nonzero sample reads as bit 1, whatever the data type.
        return (get(cursor.getIndex(), numBand) != 0) ? 1 : 0;
    }

    @Override
    public final int getInt1(RasterCursor cursor, int numBand) {
        return (int)get(cursor.getIndex(), numBand);
    }

    @Override
    public final int getInt2(RasterCursor cursor, int numBand) {
        return (int)get(cursor.getIndex(), numBand);
    }

    @Override
    public final int getInt4(RasterCursor cursor, int numBand) {
        // Casting through long keeps the low 32 bits of large values: 4294967295.0 gives -1. A
        // direct int cast would saturate at Integer.MAX_VALUE.
        return (int)(long)get(cursor.getIndex(), numBand);
    }

    @Override
    public final float getFloat4(RasterCursor cursor, int numBand) {
        return (float)get(cursor.getIndex(), numBand);
    }

    @Override
    public final double getFloat8(RasterCursor cursor, int numBand) {
        return get(cursor.getIndex(), numBand);
    }

    @Override
    public final void setBit(RasterCursor cursor, int numBand, int value) {
        set(cursor.getIndex(), numBand, value);
    }

    @Override
    public final void setInt1(RasterCursor cursor, int numBand, int value) {
        set(cursor.getIndex(), numBand, value);
    }

    @Override
    public final void setInt2(RasterCursor cursor, int numBand, int value) {
        set(cursor.getIndex(), numBand, value);
    }

    @Override
    public final void setInt4(RasterCursor cursor, int numBand, int value) {
        set(cursor.getIndex(), numBand, value);
    }

    @Override
    public final void setFloat4(RasterCursor cursor, int numBand, float value) {
        set(cursor.getIndex(), numBand, value);
    }

    @Override
    public final void setFloat8(RasterCursor cursor, int numBand, double value) {
        set(cursor.getIndex(), numBand, value);
    }

    @Override
    public final void getSample(RasterCursor cursor, int numBand, SampleValue sampleValue, SpecialSamples values) {
        // The special samples are passed on so the sample value can mark itself as missing or
        // background.
        sampleValue.setValue(get(cursor.getIndex(), numBand), values);
    }

    @Override
    public final void setSample(RasterCursor cursor, int numBand, SampleValue sampleValue, SpecialSamples values) {
        set(cursor.getIndex(), numBand, special(sampleValue, values));
    }

    /* The value to store for a sample: a special sample takes the raster's own special value. */
    static double special(SampleValue sampleValue, SpecialSamples values) {
        if (values != null) {
            // Missing is tested before background. With no special samples, or none defined, the
            // sample's own value is stored.
            if (sampleValue.isMissing() && values.hasMissingSample()) return values.getMissingSample();
            if (sampleValue.isBackground() && values.hasBackgroundSample()) return values.getBackgroundSample();
        }
        return sampleValue.getValue();
    }

    @Override
    public final void getPixel(RasterCursor cursor, SampleValue[] sampleValues, SpecialSamples values) {
        // Only bands present on both sides are read: extra raster bands are skipped, and extra
        // sample values keep their old contents.
        int n = Math.min(bands, sampleValues.length);
        for (int b = 0; b < n; b++) sampleValues[b].setValue(get(cursor.getIndex(), b), values);
    }

    @Override
    public final void setPixel(RasterCursor cursor, SampleValue[] sampleValues, SpecialSamples values) {
        int n = Math.min(bands, sampleValues.length);
        for (int b = 0; b < n; b++) set(cursor.getIndex(), b, special(sampleValues[b], values));
    }

    @Override
    public final void copyPixel(RasterCursor cursor, ImageSampleRaster source, RasterCursor sourceCursor) {
        int n = Math.min(bands, source.getSampleModel().getSamplesPerPixel());
        // A raster of this package is read through get, skipping the typed getter; others go
        // through getFloat8. Either way each value is fitted to this raster's type.
        if (source instanceof AbstractRaster) {
            AbstractRaster s = (AbstractRaster)source;
            for (int b = 0; b < n; b++) set(cursor.getIndex(), b, s.get(sourceCursor.getIndex(), b));
        }
        else {
            for (int b = 0; b < n; b++) set(cursor.getIndex(), b, source.getFloat8(sourceCursor, b));
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + width + "x" + height + "," + sampleModel + "]";
    }
}
