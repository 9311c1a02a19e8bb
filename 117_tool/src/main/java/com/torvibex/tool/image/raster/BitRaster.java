package com.torvibex.tool.image.raster;

import com.torvibex.tool.image.ImageColorModel;
import com.torvibex.tool.image.ImageSampleModel;

/**
 * Raster of 1-bit samples packed in bytes, most significant bit first, every row (of every band
 * plane when banded) starting on a byte boundary.
 */
public final class BitRaster extends AbstractRaster {

    private byte[] data;
    private final boolean banded;
    private final int rowBytes;

    /**
     * Creates a raster.
     * @param sampleModel the sample model, 1 bit per sample.
     * @param colorModel the color model, or null for the default one.
     * @param width the raster width.
     * @param height the raster height.
     * @param data the packed samples, or null to allocate them.
     */
    public BitRaster(ImageSampleModel sampleModel, ImageColorModel colorModel, int width, int height, byte[] data) {
        super(sampleModel, colorModel, width, height);
        if (sampleModel.getBitsPerSample() != 1)
            throw new IllegalArgumentException("BitRaster : Invalid sample model " + sampleModel);
        this.banded = sampleModel.getPlanarConfiguration() == ImageSampleModel.PLANAR_BANDED;
        this.rowBytes = banded ? (width + 7) / 8 : (width * bands + 7) / 8;
        int size = banded ? rowBytes * height * bands : rowBytes * height;
        if (data == null) data = new byte[size];
        else if (data.length < size)
            throw new IllegalArgumentException("BitRaster : Buffer of " + data.length + " bytes is too small for " + size);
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

    /* Bit position of a sample within the array. */
    private long bit(int pixel, int band) {
        int x = pixel % width;
        int y = pixel / width;
        if (banded) return ((long)(band * height + y) * rowBytes) * 8 + x;
        return (long)y * rowBytes * 8 + (long)x * bands + band;
    }

    @Override
    double get(int pixel, int band) {
        long b = bit(pixel, band);
        return (data[(int)(b >> 3)] >> (7 - (int)(b & 7))) & 1;
    }

    @Override
    void put(int pixel, int band, double value) {
        long b = bit(pixel, band);
        int i = (int)(b >> 3);
        int mask = 0x80 >> (int)(b & 7);
        if (value != 0) data[i] |= mask;
        else data[i] &= ~mask;
    }
}
