package com.torvibex.tool.image;

import com.torvibex.tool.image.raster.BitRaster;
import com.torvibex.tool.image.raster.ByteRaster;
import com.torvibex.tool.image.raster.DoubleRaster;
import com.torvibex.tool.image.raster.FloatRaster;
import com.torvibex.tool.image.raster.IntRaster;

/**
 * Describes how the samples of a raster are stored: the number of samples (bands) per pixel,
 * their layout, their data type, the array type that holds them and the byte order.
 * <p>
 * Sample data types: 101 1-bit, 102 unsigned 8-bit, 103 signed 8-bit, 104 unsigned 16-bit,
 * 105 signed 16-bit, 106 unsigned 32-bit, 107 signed 32-bit, 108 32-bit float, 109 64-bit float.
 * Planar configurations: 1 samples of a pixel side by side, 2 samples of a pixel packed in one
 * array element (first sample in the highest bits), 3 one plane per band.
 * Buffer types (as {@link java.awt.image.DataBuffer}): 0 byte, 3 int, 4 float, 5 double.
 * Multi-byte samples in a byte buffer are little-endian unless the byte order is reversed.
 */
public final class ImageSampleModel {

    /** Samples packed in one array element. */
    public static final int PLANAR_PACKED = 2;
    /** One plane per band. */
    public static final int PLANAR_BANDED = 3;

    private static final int[] TYPES = {101, 102, 103, 104, 105, 106, 107, 108, 109};
    private static final String[] TYPE_NAMES = {"bit", "uint8", "int8", "uint16", "int16", "uint32", "int32", "float32", "float64"};

    private final int samplesPerPixel;
    private final int planarConfiguration;
    private final int sampleDataType;
    private final int bufferType;
    private final boolean reverseByteOrder;

    /**
     * Creates a sample model.
     * @param samplesPerPixel the number of samples (bands) per pixel.
     * @param planarConfiguration 1 interleaved, 2 packed, 3 banded.
     * @param sampleDataType the sample data type (101..109).
     * @param bufferType the buffer array type: 0 byte, 3 int, 4 float, 5 double.
     * @param reverseByteOrder true for big-endian multi-byte samples in byte buffers.
     */
    public ImageSampleModel(int samplesPerPixel, int planarConfiguration, int sampleDataType, int bufferType,
            boolean reverseByteOrder) {
        if (samplesPerPixel <= 0)
            throw new IllegalArgumentException("ImageSampleModel : Invalid sample count " + samplesPerPixel);
        if (planarConfiguration < 1 || planarConfiguration > 3)
            throw new IllegalArgumentException("ImageSampleModel : Invalid planar configuration " + planarConfiguration);
        getBitsPerSampleDataType(sampleDataType);
        if (bufferType != 0 && bufferType != 3 && bufferType != 4 && bufferType != 5)
            throw new IllegalArgumentException("ImageSampleModel : Invalid buffer type " + bufferType);
        this.samplesPerPixel = samplesPerPixel;
        this.planarConfiguration = planarConfiguration;
        this.sampleDataType = sampleDataType;
        this.bufferType = bufferType;
        this.reverseByteOrder = reverseByteOrder;
    }

    /**
     * @return the number of samples per pixel.
     */
    public int getSamplesPerPixel() {
        return samplesPerPixel;
    }

    /**
     * @return the number of bands, the same as the samples per pixel.
     */
    public int getBandCount() {
        return samplesPerPixel;
    }

    /**
     * @return the planar configuration: 1 interleaved, 2 packed, 3 banded.
     */
    public int getPlanarConfiguration() {
        return planarConfiguration;
    }

    /**
     * @return the sample data type (101..109).
     */
    public int getSampleDataType() {
        return sampleDataType;
    }

    /**
     * @return true for big-endian multi-byte samples in byte buffers.
     */
    public boolean isReverseByteOrder() {
        return reverseByteOrder;
    }

    /**
     * @return the number of bits of one sample.
     */
    public int getBitsPerSample() {
        return getBitsPerSampleDataType(sampleDataType);
    }

    /**
     * @return true when the samples hold negative values too: the signed integer types (int8,
     *         int16, int32) and the floating point types.
     */
    public boolean hasSignedSamples() {
        return sampleDataType == 103 || sampleDataType == 105 || sampleDataType >= 107;
    }

    /**
     * @return the number of bits of one pixel.
     */
    public int getBitsPerPixel() {
        return samplesPerPixel * getBitsPerSample();
    }

    /**
     * @return the description of the sample data type.
     */
    public String getSampleDataTypeDescription() {
        return getSampleTypeDescription(sampleDataType);
    }

    /**
     * @param sampleDataType a sample data type.
     * @return the number of bits of one sample of that type.
     */
    public static int getBitsPerSampleDataType(int sampleDataType) {
        switch (sampleDataType) {
            case 101: return 1;
            case 102: case 103: return 8;
            case 104: case 105: return 16;
            case 106: case 107: case 108: return 32;
            case 109: return 64;
            default: throw new IllegalArgumentException("ImageSampleModel : Invalid sample data type " + sampleDataType);
        }
    }

    /**
     * @param sampleDataType a sample data type.
     * @return its description, such as "uint8" or "float32".
     */
    public static String getSampleTypeDescription(int sampleDataType) {
        for (int i = 0; i < TYPES.length; i++)
            if (TYPES[i] == sampleDataType) return TYPE_NAMES[i];
        return "unknown(" + sampleDataType + ")";
    }

    /**
     * @param description a description as given by {@link #getSampleTypeDescription(int)}, in
     *        any case, or the type number itself.
     * @return the sample data type.
     */
    public static int parseSampleTypeDescription(String description) {
        String d = description.trim();
        for (int i = 0; i < TYPES.length; i++)
            if (TYPE_NAMES[i].equalsIgnoreCase(d) || d.equals("" + TYPES[i])) return TYPES[i];
        throw new IllegalArgumentException("ImageSampleModel : Unknown sample type '" + description + "'");
    }

    /**
     * Creates a raster with a new buffer.
     * @param width the raster width.
     * @param height the raster height.
     * @param colorModel the color model of the raster.
     * @return the raster.
     */
    public ImageSampleRaster createRaster(int width, int height, ImageColorModel colorModel) {
        return createRaster(width, height, colorModel, null);
    }

    /**
     * Creates a raster on a buffer.
     * @param width the raster width.
     * @param height the raster height.
     * @param colorModel the color model of the raster.
     * @param buffer the buffer array matching the buffer type, or null to allocate one.
     * @return the raster.
     */
    public ImageSampleRaster createRaster(int width, int height, ImageColorModel colorModel, Object buffer) {
        switch (bufferType) {
            case 0:
                if (sampleDataType == 101) return new BitRaster(this, colorModel, width, height, (byte[])buffer);
                return new ByteRaster(this, colorModel, width, height, (byte[])buffer);
            case 3:
                return new IntRaster(this, colorModel, width, height, (int[])buffer);
            case 4:
                return new FloatRaster(this, colorModel, width, height, (float[])buffer);
            default:
                return new DoubleRaster(this, colorModel, width, height, (double[])buffer);
        }
    }

    @Override
    public String toString() {
        return "ImageSampleModel[samples=" + samplesPerPixel + ",planar=" + planarConfiguration + ",type="
                + getSampleTypeDescription(sampleDataType) + ",buffer=" + bufferType
                + (reverseByteOrder ? ",big-endian" : "") + "]";
    }
}
