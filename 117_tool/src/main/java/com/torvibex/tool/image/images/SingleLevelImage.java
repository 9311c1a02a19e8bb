package com.torvibex.tool.image.images;

import com.torvibex.tool.image.ImageColorModel;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.StandardImageMR;
import com.torvibex.tool.image.raster.BufferedImages;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/**
 * One level of a multi-resolution image as an image of its own.
 */
public final class SingleLevelImage implements StandardImage {

    private final StandardImageMR image;
    private final int level;

    /**
     * @param image the multi-resolution image.
     * @param level the level.
     */
    public SingleLevelImage(StandardImageMR image, int level) {
        if (level < 0 || level >= image.getLevelCount())
            throw new IllegalArgumentException("SingleLevelImage : Invalid level " + level + " of " + image.getLevelCount());
        this.image = image;
        this.level = level;
    }

    @Override
    public int getWidth() {
        return (int)image.getImageSize(level).x;
    }

    @Override
    public int getHeight() {
        return (int)image.getImageSize(level).y;
    }

    @Override
    public ImageSampleModel getSampleModel() {
        return image.getLevelSampleModel(level);
    }

    @Override
    public ImageColorModel getColorModel() {
        return image.getLevelColorModel(level);
    }

    /**
     * @return the transform of the multi-resolution image scaled to this level, or null.
     */
    @Override
    public AffineTransform getGeoTransform() {
        AffineTransform t = image.getGeoTransform();
        if (t == null) return null;
        t = new AffineTransform(t);
        t.scale(1 << level, 1 << level);
        return t;
    }

    @Override
    public ImageSampleRaster grab(int x, int y, int width, int height) throws Exception {
        return image.grabLevel(level, x, y, width, height);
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

    /**
     * The multi-resolution image stays open; it belongs to the caller.
     */
    @Override
    public void close(boolean flush) {
        // The level view holds nothing of its own.
    }
}
