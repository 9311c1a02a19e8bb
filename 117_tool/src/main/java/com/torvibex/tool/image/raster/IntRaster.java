package com.torvibex.tool.image.raster;

import com.torvibex.tool.image.ImageColorModel;
import com.torvibex.tool.image.ImageSampleModel;

/**
 * Raster holding its samples in an int array: one int per sample, or with a packed sample model
 * all samples of a pixel in one int, the first sample in the highest bits (an ARGB pixel for
 * four 8-bit samples).
 */
public final class IntRaster extends AbstractRaster {

    private int[] data;
    private final int planar;
    private final int bits;
    private final long mask;

    /**
     * Creates a raster.
     * @param sampleModel the sample model.
     * @param colorModel the color model, or null for the default one.
     * @param width the raster width.
     * @param height the raster height.
     * @param data the samples, or null to allocate them.
     */
    public IntRaster(ImageSampleModel sampleModel, ImageColorModel colorModel, int width, int height, int[] data) {
        super(sampleModel, colorModel, width, height);
        this.planar = sampleModel.getPlanarConfiguration();
        this.bits = sampleModel.getBitsPerSample();
        if (planar == ImageSampleModel.PLANAR_PACKED && bits * bands > 32)
            throw new IllegalArgumentException("IntRaster : Sample model " + sampleModel + " does not pack in an int");
        this.mask = (1L << bits) - 1;
        int size = (planar == ImageSampleModel.PLANAR_PACKED) ? width * height : width * height * bands;
        if (data == null) data = new int[size];
        else if (data.length < size)
            throw new IllegalArgumentException("IntRaster : Buffer of " + data.length + " ints is too small for " + size);
        this.data = data;
    }

    @Override
    public Object getBuffer() {
        return data;
    }

    @Override
    public void close() {
        data = null;
    }

    @Override
    double get(int pixel, int band) {
        long v;
        if (planar == ImageSampleModel.PLANAR_PACKED) {
            v = (data[pixel] >>> ((bands - 1 - band) * bits)) & mask;
        }
        else {
            int i = (planar == ImageSampleModel.PLANAR_BANDED) ? band * width * height + pixel : pixel * bands + band;
            v = data[i] & 0xFFFFFFFFL;
        }
        switch (dataType) {
            case 103: return (byte)v;
            case 105: return (short)v;
            case 107: return (int)v;
            case 108: return Float.intBitsToFloat((int)v);
            default: return v;
        }
    }

    @Override
    void put(int pixel, int band, double value) {
        long v = (dataType == 108) ? Float.floatToIntBits((float)value) : (long)value;
        if (planar == ImageSampleModel.PLANAR_PACKED) {
            int shift = (bands - 1 - band) * bits;
            data[pixel] = (int)((data[pixel] & ~(mask << shift)) | ((v & mask) << shift));
        }
        else {
            int i = (planar == ImageSampleModel.PLANAR_BANDED) ? band * width * height + pixel : pixel * bands + band;
            data[i] = (int)v;
        }
    }
}
