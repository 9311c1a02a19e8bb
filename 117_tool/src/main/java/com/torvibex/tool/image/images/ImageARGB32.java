package com.torvibex.tool.image.images;

import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.raster.BufferedImages;

import java.awt.geom.AffineTransform;

/**
 * An image whose pixels are the colors of another image, as ARGB ints.
 */
public final class ImageARGB32 extends RawIntARGBImage {

    private final StandardImage source;

    private ImageARGB32(StandardImage source) {
        this.source = source;
    }

    /**
     * @param image an image.
     * @return the image itself when its pixels are ARGB ints already, else its colors.
     */
    public static RawIntARGBImage create(StandardImage image) {
        if (image instanceof RawIntARGBImage) return (RawIntARGBImage)image;
        return new ImageARGB32(image);
    }

    /**
     * Converts the pixels of a raster to ARGB colors through its color model.
     * @param raster the raster.
     * @param argb receives width * height colors, row by row.
     * @return false when the array is too small.
     */
    public static boolean toARGB(ImageSampleRaster raster, int[] argb) {
        if (argb.length < raster.getWidth() * raster.getHeight()) return false;
        BufferedImages.toARGB(raster, argb);
        return true;
    }

    @Override
    public int getWidth() {
        return source.getWidth();
    }

    @Override
    public int getHeight() {
        return source.getHeight();
    }

    @Override
    public AffineTransform getGeoTransform() {
        return source.getGeoTransform();
    }

    @Override
    public void grabIntARGB(int x, int y, int width, int height, int[] argb) throws Exception {
        ImageSampleRaster raster = source.grab(x, y, width, height);
        try {
            toARGB(raster, argb);
        }
        finally {
            raster.close();
        }
    }

    @Override
    public void close(boolean flush) {
        source.close(flush);
    }
}
