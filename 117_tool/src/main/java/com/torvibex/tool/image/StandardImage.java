package com.torvibex.tool.image;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/**
 * An image whose pixels are read a rectangle at a time as rasters.
 */
public interface StandardImage {

    /**
     * @return the image width in pixels.
     */
    int getWidth();

    /**
     * @return the image height in pixels.
     */
    int getHeight();

    /**
     * @return the sample model of the rasters of this image.
     */
    ImageSampleModel getSampleModel();

    /**
     * @return the color model of the rasters of this image.
     */
    ImageColorModel getColorModel();

    /**
     * @return the transform from pixel to world coordinates, or null when the image carries
     *         none.
     */
    AffineTransform getGeoTransform();

    /**
     * Reads a rectangle of pixels. The caller closes the raster.
     * @param x the left column.
     * @param y the top row.
     * @param width the rectangle width.
     * @param height the rectangle height.
     * @return a new raster with the pixels.
     * @throws Exception if reading fails.
     */
    ImageSampleRaster grab(int x, int y, int width, int height) throws Exception;

    /**
     * @return the whole image converted to colors.
     * @throws Exception if reading fails.
     */
    BufferedImage asBufferedImage() throws Exception;

    /**
     * Closes the image.
     * @param flush true to also release the source the image reads from.
     */
    void close(boolean flush);
}
