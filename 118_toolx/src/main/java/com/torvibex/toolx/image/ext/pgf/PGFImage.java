package com.torvibex.toolx.image.ext.pgf;

import com.torvibex.tool.image.ImageColorModel;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.raster.BufferedImages;
import com.torvibex.tool.image.util.ImageUtil;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/**
 * A region of one level of a PGF image. The whole level is decoded once by the reader and the
 * region is copied from it.
 */
public final class PGFImage implements StandardImage {

    private final PGFReader reader;
    private final PGFInfo info;
    private final int level;
    private final int x;
    private final int y;
    private final int width;
    private final int height;

    /**
     * @param reader the reader.
     * @param info the image header.
     * @param level the level.
     * @param x the left column of the region in level-0 pixels.
     * @param y the top row of the region in level-0 pixels.
     * @param width the region width in level-0 pixels.
     * @param height the region height in level-0 pixels.
     */
    PGFImage(PGFReader reader, PGFInfo info, int level, int x, int y, int width, int height) {
        this.reader = reader;
        this.info = info;
        this.level = level;
        // The region in level pixels, kept inside the level.
        int lw = PGFInfo.levelWidth(info.width, level);
        int lh = PGFInfo.levelHeight(info.height, level);
        this.x = Math.min(x >> level, lw - 1);
        this.y = Math.min(y >> level, lh - 1);
        this.width = Math.max(1, Math.min(width >> level, lw - this.x));
        this.height = Math.max(1, Math.min(height >> level, lh - this.y));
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
        return info.sampleModel;
    }

    @Override
    public ImageColorModel getColorModel() {
        return info.colorModel;
    }

    /**
     * @return null: PGF files carry no georeference.
     */
    @Override
    public AffineTransform getGeoTransform() {
        return null;
    }

    @Override
    public ImageSampleRaster grab(int gx, int gy, int gw, int gh) throws Exception {
        ImageSampleRaster levelRaster = reader.readLevel(level);
        ImageSampleRaster raster = info.sampleModel.createRaster(gw, gh, info.colorModel);
        ImageUtil.copyRasterPart(levelRaster, x + gx, y + gy, gw, gh, raster, 0, 0);
        return raster;
    }

    @Override
    public BufferedImage asBufferedImage() throws Exception {
        ImageSampleRaster raster = grab(0, 0, width, height);
        try {
            return BufferedImages.create(raster, true);
        }
        finally {
            raster.close();
        }
    }

    /**
     * The decoded levels belong to the reader, which drops them when closed.
     */
    @Override
    public void close(boolean flush) {
    }
}
