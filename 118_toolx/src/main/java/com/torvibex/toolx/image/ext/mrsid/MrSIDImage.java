package com.torvibex.toolx.image.ext.mrsid;

import com.torvibex.tool.image.BufferedImageFactory;
import com.torvibex.tool.image.ImageColorModel;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.StandardImage;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/**
 * A region of one resolution level of a MrSID image, decoded by the native library; its bands
 * are 8-bit samples side by side.
 */
final class MrSIDImage implements StandardImage {

    private final MrSIDReader reader;
    private final MrSIDInfo info;
    private final int level;
    private final double scale;
    private final int left;
    private final int top;
    private final int width;
    private final int height;
    private final ImageSampleModel sampleModel;
    private final ImageColorModel colorModel;

    /**
     * @param reader the reader.
     * @param info the image information.
     * @param level the level, each halving the previous one.
     * @param left the left column of the region in full resolution pixels.
     * @param top the top row of the region in full resolution pixels.
     * @param width the region width in full resolution pixels.
     * @param height the region height in full resolution pixels.
     */
    MrSIDImage(MrSIDReader reader, MrSIDInfo info, int level, int left, int top, int width, int height) {
        this.reader = reader;
        this.info = info;
        this.level = level;
        this.scale = 1.0 / (1 << level);
        // The region in pixels of the level, kept inside it.
        int levelWidth = Math.max(1, info.width >> level);
        int levelHeight = Math.max(1, info.height >> level);
        this.left = Math.min(left >> level, levelWidth - 1);
        this.top = Math.min(top >> level, levelHeight - 1);
        this.width = Math.max(1, Math.min(width >> level, levelWidth - this.left));
        this.height = Math.max(1, Math.min(height >> level, levelHeight - this.top));
        this.sampleModel = new ImageSampleModel(Math.max(1, info.bands), 1, 102, 0, false);
        this.colorModel = ImageColorModel.createDefault(sampleModel);
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public ImageSampleModel getSampleModel() {
        return sampleModel;
    }

    @Override
    public ImageColorModel getColorModel() {
        return colorModel;
    }

    /**
     * @return the transform of the region at its level, or null when the file has no
     *         georeference.
     */
    @Override
    public AffineTransform getGeoTransform() {
        if (info.originX == 0.0 && info.originY == info.height && info.rotationX == 0.0 && info.rotationY == 0.0
                && info.resolutionX == 1.0 && info.resolutionY == -1.0) return null;
        AffineTransform t = new AffineTransform(info.resolutionX, info.rotationY, info.rotationX, info.resolutionY,
                info.originX, info.originY);
        t.translate(-0.5, -0.5);
        t.scale(1 << level, 1 << level);
        t.translate(left, top);
        return t;
    }

    @Override
    public ImageSampleRaster grab(int x, int y, int w, int h) throws Exception {
        ImageSampleRaster raster = sampleModel.createRaster(w, h, colorModel);
        reader.readRaster(level, scale, left + x, top + y, w, h, raster);
        return raster;
    }

    @Override
    public BufferedImage asBufferedImage() throws Exception {
        int[] rgb = new int[width * height];
        reader.readPixels(level, scale, left, top, width, height, rgb);
        return BufferedImageFactory.createRGBInt(width, height, rgb, false);
    }

    /**
     * The image handle belongs to the reader, which closes it.
     */
    @Override
    public void close(boolean flush) {
    }
}
