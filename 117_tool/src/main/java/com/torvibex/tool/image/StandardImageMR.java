package com.torvibex.tool.image;

import com.torvibex.tool.image.raster.BufferedImages;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

/**
 * A multi-resolution image: level 0 is the full image and every further level halves it. A level
 * may hold only part of its full extent; {@link #getImageOffset(int)} and
 * {@link #getImageSize(int)} place that part within {@link #getLevelExtent(int)}. The image
 * itself is its level 0.
 */
public abstract class StandardImageMR implements StandardImage {

    /**
     * @return the number of levels.
     */
    public abstract int getLevelCount();

    /**
     * @param level the level.
     * @return the position of the level's pixels within the level extent.
     */
    public abstract Point2D.Double getImageOffset(int level);

    /**
     * @param level the level.
     * @return the size in pixels of the level's image.
     */
    public abstract Point2D.Double getImageSize(int level);

    /**
     * @param level the level.
     * @return the full size of the level.
     */
    public abstract Point2D.Double getLevelExtent(int level);

    /**
     * @param level the level.
     * @return the sample model of the level's rasters.
     */
    public abstract ImageSampleModel getLevelSampleModel(int level);

    /**
     * @param level the level.
     * @return the color model of the level's rasters.
     */
    public abstract ImageColorModel getLevelColorModel(int level);

    /**
     * Reads a rectangle of pixels of a level. The caller closes the raster.
     * @param level the level.
     * @param x the left column in level pixels.
     * @param y the top row in level pixels.
     * @param width the rectangle width.
     * @param height the rectangle height.
     * @return a new raster with the pixels.
     * @throws Exception if reading fails.
     */
    public abstract ImageSampleRaster grabLevel(int level, int x, int y, int width, int height) throws Exception;

    @Override
    public int getWidth() {
        return (int)getImageSize(0).x;
    }

    @Override
    public int getHeight() {
        return (int)getImageSize(0).y;
    }

    @Override
    public ImageSampleModel getSampleModel() {
        return getLevelSampleModel(0);
    }

    @Override
    public ImageColorModel getColorModel() {
        return getLevelColorModel(0);
    }

    /**
     * A multi-resolution image carries no georeference of its own; one is read beside its file
     * (see {@link com.torvibex.tool.image.util.GeoreferenceFile}).
     * @return null.
     */
    @Override
    public AffineTransform getGeoTransform() {
        return null;
    }

    @Override
    public ImageSampleRaster grab(int x, int y, int width, int height) throws Exception {
        return grabLevel(0, x, y, width, height);
    }

    @Override
    public BufferedImage asBufferedImage() throws Exception {
        ImageSampleRaster raster = grab(0, 0, getWidth(), getHeight());
        try {
            return BufferedImages.create(raster, true);
        }
        finally {
            raster.close();
        }
    }
}
