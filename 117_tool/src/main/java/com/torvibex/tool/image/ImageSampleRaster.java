package com.torvibex.tool.image;

import com.torvibex.tool.image.raster.RasterCursor;
import com.torvibex.tool.image.sample.SampleValue;
import com.torvibex.tool.image.sample.SpecialSamples;

import java.awt.image.BufferedImage;

/**
 * A rectangle of pixels whose samples are stored as its sample model describes and mean what its
 * color model describes. Pixels are addressed with a cursor from {@link #createCursor()}. The
 * typed accessors read and write a sample as the named type: Int1 8-bit, Int2 16-bit, Int4 32-bit
 * integer, Float4 32-bit and Float8 64-bit floating point, Bit 0 or 1.
 */
public interface ImageSampleRaster {

    /**
     * @return the raster width in pixels.
     */
    int getWidth();

    /**
     * @return the raster height in pixels.
     */
    int getHeight();

    /**
     * @return the sample model.
     */
    ImageSampleModel getSampleModel();

    /**
     * @return the color model.
     */
    ImageColorModel getColorModel();

    /**
     * @return the buffer array holding the samples (byte[], int[], float[] or double[]).
     */
    Object getBuffer();

    /**
     * @return a new cursor at pixel (0,0).
     */
    RasterCursor createCursor();

    /**
     * @return the pixels converted to colors through the color model.
     * @throws Exception if the conversion fails.
     */
    BufferedImage asBufferedImage() throws Exception;

    int getBit(RasterCursor cursor, int numBand);

    int getInt1(RasterCursor cursor, int numBand);

    int getInt2(RasterCursor cursor, int numBand);

    int getInt4(RasterCursor cursor, int numBand);

    float getFloat4(RasterCursor cursor, int numBand);

    double getFloat8(RasterCursor cursor, int numBand);

    void setBit(RasterCursor cursor, int numBand, int value);

    void setInt1(RasterCursor cursor, int numBand, int value);

    void setInt2(RasterCursor cursor, int numBand, int value);

    void setInt4(RasterCursor cursor, int numBand, int value);

    void setFloat4(RasterCursor cursor, int numBand, float value);

    void setFloat8(RasterCursor cursor, int numBand, double value);

    /**
     * Reads one sample, classified against the special samples.
     * @param cursor the pixel position.
     * @param numBand the band.
     * @param sampleValue receives the sample.
     * @param values the special samples, may be null.
     */
    void getSample(RasterCursor cursor, int numBand, SampleValue sampleValue, SpecialSamples values);

    /**
     * Writes one sample. A missing-data or background sample is written as the matching special
     * sample when that is defined, otherwise as its value.
     * @param cursor the pixel position.
     * @param numBand the band.
     * @param sampleValue the sample.
     * @param values the special samples of this raster, may be null.
     */
    void setSample(RasterCursor cursor, int numBand, SampleValue sampleValue, SpecialSamples values);

    /**
     * Reads all samples of a pixel.
     * @param cursor the pixel position.
     * @param sampleValues receives one sample per band.
     * @param values the special samples, may be null.
     */
    void getPixel(RasterCursor cursor, SampleValue[] sampleValues, SpecialSamples values);

    /**
     * Writes all samples of a pixel.
     * @param cursor the pixel position.
     * @param sampleValues one sample per band.
     * @param values the special samples of this raster, may be null.
     */
    void setPixel(RasterCursor cursor, SampleValue[] sampleValues, SpecialSamples values);

    /**
     * Copies all samples of a pixel of another raster with the same band count into a pixel of
     * this raster.
     * @param cursor the target pixel position.
     * @param source the source raster.
     * @param sourceCursor the source pixel position.
     */
    void copyPixel(RasterCursor cursor, ImageSampleRaster source, RasterCursor sourceCursor);

    /**
     * Releases the buffer.
     */
    void close();
}
