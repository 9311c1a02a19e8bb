package com.torvibex.toolx.image.ext.ecw;

import com.torvibex.tool.image.BufferedImageFactory;
import com.torvibex.tool.image.ImageColorModel;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.StandardModels;
import com.torvibex.tool.image.raster.ByteRaster;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/**
 * A region of an ECW image at a reduced resolution, decoded by the native library: the region is
 * read down to its size at the scale asked (never enlarged) as RGB bytes.
 */
final class ECWImage implements StandardImage {

    private final ECWReader reader;
    private final ECWInfo info;
    private final int x;
    private final int y;
    private final int regionWidth;
    private final int regionHeight;
    private final int width;
    private final int height;

    /**
     * @param reader the reader.
     * @param info the file information.
     * @param x the left column of the region.
     * @param y the top row of the region.
     * @param regionWidth the region width.
     * @param regionHeight the region height.
     * @param scale the scale wanted, at most 1.
     */
    ECWImage(ECWReader reader, ECWInfo info, int x, int y, int regionWidth, int regionHeight, double scale) {
        this.reader = reader;
        this.info = info;
        this.x = x;
        this.y = y;
        this.regionWidth = regionWidth;
        this.regionHeight = regionHeight;
        double s = Math.min(1.0, scale);
        this.width = Math.max(1, Math.min(regionWidth, (int)Math.round(regionWidth * s)));
        this.height = Math.max(1, Math.min(regionHeight, (int)Math.round(regionHeight * s)));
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
        return StandardModels.SM_3BAND_8BIT;
    }

    @Override
    public ImageColorModel getColorModel() {
        return StandardModels.CM_RGB;
    }

    /**
     * @return the transform of the region at its scale, or null for a raw file.
     */
    @Override
    public AffineTransform getGeoTransform() {
        if (info.isRaw()) return null;
        AffineTransform t = new AffineTransform(info.cellIncrementX, 0.0, 0.0, info.cellIncrementY, info.originX,
                info.originY);
        t.translate(x, y);
        t.scale(regionWidth / (double)width, regionHeight / (double)height);
        return t;
    }

    @Override
    public ImageSampleRaster grab(int gx, int gy, int gw, int gh) throws Exception {
        // The part of the region holding the pixels, in full resolution pixels.
        int sx0 = x + (int)((long)gx * regionWidth / width);
        int sy0 = y + (int)((long)gy * regionHeight / height);
        int sx1 = x + (int)(((long)(gx + gw) * regionWidth + width - 1) / width);
        int sy1 = y + (int)(((long)(gy + gh) * regionHeight + height - 1) / height);
        byte[] rgb = new byte[3 * gw * gh];
        reader.readRegionBytes(sx0, sy0, sx1 - sx0, sy1 - sy0, gw, gh, rgb);
        return new ByteRaster(StandardModels.SM_3BAND_8BIT, StandardModels.CM_RGB, gw, gh, rgb);
    }

    @Override
    public BufferedImage asBufferedImage() throws Exception {
        int[] argb = new int[width * height];
        reader.readRegionInts(x, y, regionWidth, regionHeight, width, height, argb);
        return BufferedImageFactory.createARGBInt(width, height, argb, false);
    }

    /**
     * The file handle belongs to the reader, which closes it.
     */
    @Override
    public void close(boolean flush) {
    }
}
