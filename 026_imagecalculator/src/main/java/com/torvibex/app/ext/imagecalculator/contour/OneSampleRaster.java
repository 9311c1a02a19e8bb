/*
 * Holds a single sample value and hands it back for any cursor position and band, so code that
 * reads samples from a raster can be given one fixed value instead of image data. Only getSample
 * and getPixel return that value; the typed getters return 0. Writes, size, buffer, models and
 * cursors are all empty or null. Callers change the value by modifying the object returned by
 * getSampleReference.
 */
package com.torvibex.app.ext.imagecalculator.contour;

import com.torvibex.tool.image.ImageColorModel;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.raster.RasterCursor;
import com.torvibex.tool.image.sample.SampleValue;
import com.torvibex.tool.image.sample.SpecialSamples;

import java.awt.image.BufferedImage;

/**
 * This class is used as a dummy raster. It stores one sample and returns that
 * sample as the raster value for every read. Writes are ignored and the
 * raster has no size, buffer, models or cursor.
 */
public class OneSampleRaster implements ImageSampleRaster {

    /** The stored sample. */
    private SampleValue sample;

    /**
     * Create a new raster holding a sample with the value 0.
     */
    public OneSampleRaster() {
        // Starts at 0.0; no setter replaces this object, so later values come only through
        // getSampleReference.
        sample = SampleValue.create(0.0);
    }

    public BufferedImage asBufferedImage() {
        return null;
    }

    public int getBit(RasterCursor cursor, int numBand) {
        return 0;
    }

    public Object getBuffer() {
        return null;
    }

    @Override
    public RasterCursor createCursor() {
        // No cursor exists; getSample and getPixel never read their cursor argument, so passing
        // null to them works.
        return null;
    }

    public ImageColorModel getColorModel() {
        return null;
    }

    /**
     * Typed reads do not consult the stored sample and always yield 0.
     */
    public float getFloat4(RasterCursor cursor, int numBand) {
        return 0;
    }

    public double getFloat8(RasterCursor cursor, int numBand) {
        return 0;
    }

    @Override
    public int getHeight() {
        return 0;
    }

    public int getInt1(RasterCursor cursor, int numBand) {
        return 0;
    }

    public int getInt2(RasterCursor cursor, int numBand) {
        return 0;
    }

    public int getInt4(RasterCursor cursor, int numBand) {
        return 0;
    }

    /**
     * Returns the stored object itself, so setting its value changes what every later getSample
     * and getPixel delivers.
     */
    public SampleValue getSampleReference() {
        return sample;
    }

    @Override
    public void getSample(RasterCursor cursor, int numBand, SampleValue sampleValue, SpecialSamples values) {
        // Cursor, band and special samples are ignored; the stored value is copied into the
        // caller's object.
        sample.copyTo(sampleValue);
    }

    public void getPixel(RasterCursor cursor, SampleValue[] sampleValues, SpecialSamples values) {
        // Writes only element 0; an empty array throws ArrayIndexOutOfBoundsException.
        sample.copyTo(sampleValues[0]);
    }

    public ImageSampleModel getSampleModel() {
        return null;
    }

    @Override
    public int getWidth() {
        return 0;
    }

    public void next() {
    }

    public void setBit(RasterCursor cursor, int numBand, int value) {
    }

    public void setFloat4(RasterCursor cursor, int numBand, float value) {
    }

    public void setFloat8(RasterCursor cursor, int numBand, double value) {
    }

    public void setInt1(RasterCursor cursor, int numBand, int value) {
    }

    public void setInt2(RasterCursor cursor, int numBand, int value) {
    }

    public void setInt4(RasterCursor cursor, int numBand, int value) {
    }

    public void setPixel(RasterCursor cursor, SampleValue[] sampleValues, SpecialSamples values) {
    }

    /**
     * Writes are discarded, leaving getSampleReference as the only way to change the value.
     */
    public void setSample(RasterCursor cursor, int numBand, SampleValue sampleValue, SpecialSamples values) {
    }

    public void copyPixel(RasterCursor cursor, ImageSampleRaster imageSampleRaster, RasterCursor rasterCursor) {
    }

    public void close() {
    }

}
