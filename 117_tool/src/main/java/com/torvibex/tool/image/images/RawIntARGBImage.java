package com.torvibex.tool.image.images;

import com.torvibex.tool.image.BufferedImageFactory;
import com.torvibex.tool.image.ImageColorModel;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.StandardModels;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/**
 * An image whose pixels are ARGB ints: its rasters are packed ARGB
 * ({@link StandardModels#SM_4BAND_8BIT_PACKED}, {@link StandardModels#CM_ARGB}).
 */
public abstract class RawIntARGBImage implements StandardImage {

    /**
     * Reads a rectangle of pixels as ARGB ints.
     * @param x the left column.
     * @param y the top row.
     * @param width the rectangle width.
     * @param height the rectangle height.
     * @param argb receives width * height colors, row by row.
     * @throws Exception if reading fails.
     */
    public abstract void grabIntARGB(int x, int y, int width, int height, int[] argb) throws Exception;

    @Override
    public ImageSampleModel getSampleModel() {
        return StandardModels.SM_4BAND_8BIT_PACKED;
    }

    @Override
    public ImageColorModel getColorModel() {
        return StandardModels.CM_ARGB;
    }

    @Override
    public AffineTransform getGeoTransform() {
        return null;
    }

    @Override
    public ImageSampleRaster grab(int x, int y, int width, int height) throws Exception {
        ImageSampleRaster raster = getSampleModel().createRaster(width, height, getColorModel());
        grabIntARGB(x, y, width, height, (int[])raster.getBuffer());
        return raster;
    }

    @Override
    public BufferedImage asBufferedImage() throws Exception {
        int w = getWidth();
        int h = getHeight();
        int[] argb = new int[w * h];
        grabIntARGB(0, 0, w, h, argb);
        return BufferedImageFactory.createARGBInt(w, h, argb, false);
    }

    @Override
    public void close(boolean flush) {
        // Nothing held beyond memory.
    }

    /* Checks a rectangle against a width and height. */
    static void checkRegion(String module, int x, int y, int width, int height, int w, int h) {
        if (x < 0 || y < 0 || width < 0 || height < 0 || x + width > w || y + height > h)
            throw new IllegalArgumentException(module + " : Region (" + x + "," + y + "," + width + "," + height
                    + ") is outside the image (" + w + "," + h + ")");
    }
}
