package com.torvibex.tool.image.sample;

import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.raster.RasterCursor;

/**
 * What a {@link SampleFunction} reads: the rasters referred to as [Image0], [Image1], ... and
 * the cursors at the pixel of each to evaluate.
 */
public final class SampleFunctionContext {

    private final ImageSampleRaster[] rasters;
    private final RasterCursor[] cursors;
    private final SpecialSamples specials;

    /**
     * @param rasters the rasters, in image order.
     * @param cursors one cursor per raster.
     * @param specials the special samples to classify samples with, or null for those of each
     *        raster's color model.
     */
    public SampleFunctionContext(ImageSampleRaster[] rasters, RasterCursor[] cursors, SpecialSamples specials) {
        if (rasters.length != cursors.length)
            throw new IllegalArgumentException("SampleFunctionContext : " + rasters.length + " rasters but "
                    + cursors.length + " cursors");
        this.rasters = rasters;
        this.cursors = cursors;
        this.specials = specials;
    }

    /* Reads a sample of an image at its cursor. */
    void read(int image, int band, SampleValue target) {
        if (image < 0 || image >= rasters.length)
            throw new IllegalArgumentException("SampleFunctionContext : No image " + image + " of " + rasters.length);
        ImageSampleRaster raster = rasters[image];
        SpecialSamples s = specials;
        if (s == null && raster.getColorModel() != null) s = raster.getColorModel().getSpecialSamples();
        raster.getSample(cursors[image], band, target, s);
    }
}
