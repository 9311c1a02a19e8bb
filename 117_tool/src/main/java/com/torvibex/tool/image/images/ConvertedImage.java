/*
 * Exposes another image with the same size and georeference but its pixels re-encoded in a chosen
 * sample and color model. A grab reads the same rectangle from the source, turns it into ARGB
 * ints, then hands each color to the subclass's convert, which writes that pixel's samples at a
 * cursor on a new raster. Subclasses supply only convert and the two models. Closing passes
 * straight through to the source.
 */
package com.torvibex.tool.image.images;

import com.torvibex.tool.image.ImageColorModel;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.raster.BufferedImages;
import com.torvibex.tool.image.raster.RasterCursor;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/**
 * An image whose pixels are the colors of another image converted to other samples.
 */
abstract class ConvertedImage implements StandardImage {

    private final StandardImage source;
    private final ImageSampleModel sampleModel;
    private final ImageColorModel colorModel;

    ConvertedImage(StandardImage source, ImageSampleModel sampleModel, ImageColorModel colorModel) {
        this.source = source;
        this.sampleModel = sampleModel;
        this.colorModel = colorModel;
    }

    /** Writes the samples for an ARGB color at the cursor. */
    abstract void convert(int argb, ImageSampleRaster raster, RasterCursor cursor);

    @Override
    public int getWidth() {
        return source.getWidth();
    }

    @Override
    public int getHeight() {
        return source.getHeight();
    }

    @Override
    public ImageSampleModel getSampleModel() {
        return sampleModel;
    }

    @Override
    public ImageColorModel getColorModel() {
        return colorModel;
    }

    @Override
    public AffineTransform getGeoTransform() {
        return source.getGeoTransform();
    }

    @Override
    public ImageSampleRaster grab(int x, int y, int width, int height) throws Exception {
        int[] argb = new int[width * height];
        ImageSampleRaster in = source.grab(x, y, width, height);
        try {
            // The source raster is needed only for this ARGB copy and is closed even if the copy
            // throws.
            BufferedImages.toARGB(in, argb);
        }
        finally {
            in.close();
        }
        ImageSampleRaster out = sampleModel.createRaster(width, height, colorModel);
        RasterCursor c = out.createCursor();
        // The i-th ARGB value is written at the cursor's i-th position from (0,0), so the cursor's
        // order must match the order toARGB fills the array.
        c.setPosition(0, 0);
        for (int i = 0; i < argb.length; i++) {
            convert(argb[i], out, c);
            c.next();
        }
        return out;
    }

    @Override
    public BufferedImage asBufferedImage() throws Exception {
        ImageSampleRaster raster = grab(0, 0, getWidth(), getHeight());
        try {
            return BufferedImages.create(raster, false);
        }
        finally {
            raster.close();
        }
    }

    @Override
    public void close(boolean flush) {
        source.close(flush);
    }

    /** The gray level of an ARGB color. */
    static int gray(int argb) {
        // The weights add up to 1000 and the added 500 rounds to the nearest level, with alpha
        // ignored. White gives 255; pure red gives (255 * 299 + 500) / 1000 = 76.
        return (((argb >> 16) & 0xFF) * 299 + ((argb >> 8) & 0xFF) * 587 + (argb & 0xFF) * 114 + 500) / 1000;
    }
}
