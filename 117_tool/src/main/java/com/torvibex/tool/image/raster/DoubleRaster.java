package com.torvibex.tool.image.raster;

import com.torvibex.tool.image.ImageColorModel;
import com.torvibex.tool.image.ImageSampleModel;

/**
 * Raster holding its samples in a double array, one double per sample.
 */
public final class DoubleRaster extends AbstractRaster {

    private double[] data;
    private final boolean banded;

    /**
     * Creates a raster.
     * @param sampleModel the sample model.
     * @param colorModel the color model, or null for the default one.
     * @param width the raster width.
     * @param height the raster height.
     * @param data the samples, or null to allocate them.
     */
    public DoubleRaster(ImageSampleModel sampleModel, ImageColorModel colorModel, int width, int height, double[] data) {
        super(sampleModel, colorModel, width, height);
        this.banded = sampleModel.getPlanarConfiguration() == ImageSampleModel.PLANAR_BANDED;
        int size = width * height * bands;
        if (data == null) data = new double[size];
        else if (data.length < size)
            throw new IllegalArgumentException("DoubleRaster : Buffer of " + data.length + " doubles is too small for " + size);
        this.data = data;
    }

    /**
     * @return the double array holding the samples.
     */
    public double[] getDoubleBuffer() {
        return data;
    }

    @Override
    public Object getBuffer() {
        return data;
    }

    @Override
    public void close() {
        data = null;
    }

    private int index(int pixel, int band) {
        return banded ? band * width * height + pixel : pixel * bands + band;
    }

    @Override
    double get(int pixel, int band) {
        return data[index(pixel, band)];
    }

    @Override
    void put(int pixel, int band, double value) {
        data[index(pixel, band)] = value;
    }
}
