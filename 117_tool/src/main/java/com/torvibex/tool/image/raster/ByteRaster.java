package com.torvibex.tool.image.raster;

import com.torvibex.tool.image.ImageColorModel;
import com.torvibex.tool.image.ImageSampleModel;

/**
 * Raster holding its samples in a byte array, one or more bytes per sample as the sample data
 * type needs, in the byte order of the sample model.
 */
public final class ByteRaster extends AbstractRaster {

    private byte[] data;
    private final int bytesPerSample;
    private final boolean bigEndian;
    private final boolean banded;
    private final int size;

    /**
     * Creates a raster.
     * @param sampleModel the sample model, with 8, 16, 32 or 64 bits per sample.
     * @param colorModel the color model, or null for the default one.
     * @param width the raster width.
     * @param height the raster height.
     * @param data the samples, or null to allocate them.
     */
    public ByteRaster(ImageSampleModel sampleModel, ImageColorModel colorModel, int width, int height, byte[] data) {
        super(sampleModel, colorModel, width, height);
        if (sampleModel.getBitsPerSample() < 8)
            throw new IllegalArgumentException("ByteRaster : Invalid sample model " + sampleModel);
        this.bytesPerSample = sampleModel.getBitsPerSample() / 8;
        this.bigEndian = sampleModel.isReverseByteOrder();
        this.banded = sampleModel.getPlanarConfiguration() == ImageSampleModel.PLANAR_BANDED;
        this.size = width * height * bands * bytesPerSample;
        if (data == null) data = new byte[size];
        else if (data.length < size)
            throw new IllegalArgumentException("ByteRaster : Buffer of " + data.length + " bytes is too small for " + size);
        this.data = data;
    }

    /**
     * @return the byte array holding the samples.
     */
    public byte[] getByteBuffer() {
        return data;
    }

    /**
     * @return the number of bytes of the array used by the samples.
     */
    public int getByteBufferSize() {
        return size;
    }

    @Override
    public Object getBuffer() {
        return data;
    }

    @Override
    public void close() {
        data = null;
    }

    private int offset(int pixel, int band) {
        int i = banded ? band * width * height + pixel : pixel * bands + band;
        return i * bytesPerSample;
    }

    @Override
    double get(int pixel, int band) {
        int o = offset(pixel, band);
        long bits = 0;
        if (bigEndian) {
            for (int i = 0; i < bytesPerSample; i++) bits = (bits << 8) | (data[o + i] & 0xFF);
        }
        else {
            for (int i = bytesPerSample - 1; i >= 0; i--) bits = (bits << 8) | (data[o + i] & 0xFF);
        }
        switch (dataType) {
            case 103: return (byte)bits;
            case 105: return (short)bits;
            case 107: return (int)bits;
            case 108: return Float.intBitsToFloat((int)bits);
            case 109: return Double.longBitsToDouble(bits);
            default: return bits;
        }
    }

    @Override
    void put(int pixel, int band, double value) {
        long bits;
        if (dataType == 108) bits = Float.floatToIntBits((float)value);
        else if (dataType == 109) bits = Double.doubleToLongBits(value);
        else bits = (long)value;
        int o = offset(pixel, band);
        if (bigEndian) {
            for (int i = bytesPerSample - 1; i >= 0; i--) {
                data[o + i] = (byte)bits;
                bits >>= 8;
            }
        }
        else {
            for (int i = 0; i < bytesPerSample; i++) {
                data[o + i] = (byte)bits;
                bits >>= 8;
            }
        }
    }
}
