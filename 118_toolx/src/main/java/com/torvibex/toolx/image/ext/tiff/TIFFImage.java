package com.torvibex.toolx.image.ext.tiff;

import com.torvibex.tool.image.ImageColorModel;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.raster.BufferedImages;
import com.torvibex.tool.io.FileRange;
import com.torvibex.tool.itemio.RandomItemInput;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/**
 * A region of one image (IFD) of a TIFF file, read strip by strip or tile by tile through the
 * decoder of its compression. The input belongs to whoever opened it (the reader, or the writer
 * for its pyramid levels); the image only reads it under the shared lock.
 */
public final class TIFFImage implements StandardImage {

    private final TIFFInfo info;
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private final RandomItemInput input;
    private final Object lock;

    /**
     * @param info   the image directory
     * @param x      the left column of the region
     * @param y      the top row of the region
     * @param width  the region width
     * @param height the region height
     * @param input  the input holding the file
     * @param lock   the lock guarding the input
     */
    TIFFImage(TIFFInfo info, int x, int y, int width, int height, RandomItemInput input, Object lock) {
        if (x < 0 || y < 0 || width <= 0 || height <= 0 || x + width > info.getWidth() || y + height > info.getHeight())
            throw new IllegalArgumentException("TIFFImage : Region (" + x + "," + y + "," + width + "," + height
                    + ") is outside the image (" + info.getWidth() + "," + info.getHeight() + ")");
        this.info = info;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.input = input;
        this.lock = lock;
    }

    /**
     * @return the input the image reads.
     */
    public RandomItemInput getInput() {
        return input;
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
        return info.getSampleModel();
    }

    @Override
    public ImageColorModel getColorModel() {
        return info.getColorModel();
    }

    /**
     * @return the GeoTIFF transform of the region, or null.
     */
    @Override
    public AffineTransform getGeoTransform() {
        AffineTransform t = info.getTransform();
        if (t == null) return null;
        t = new AffineTransform(t);
        t.translate(x, y);
        return t;
    }

    @Override
    public ImageSampleRaster grab(int gx, int gy, int gw, int gh) throws Exception {
        ImageSampleRaster raster = getSampleModel().createRaster(gw, gh, getColorModel());
        Rectangle area = new Rectangle(x + gx, y + gy, gw, gh);
        int tw = info.getTileWidth();
        int th = info.getTileHeight();
        int countX = info.getTileCountX();
        int tilesPerPlane = countX * info.getTileCountY();
        int planes = info.getStripsPerPixel();
        for (int ty = area.y / th; ty <= (area.y + area.height - 1) / th; ty++) {
            for (int tx = area.x / tw; tx <= (area.x + area.width - 1) / tw; tx++) {
                // Strips end at the image edge, tiles keep their full size.
                Rectangle tr = new Rectangle(tx * tw, ty * th, tw, th);
                if (info.hasStrips()) tr.height = Math.min(th, info.getHeight() - tr.y);
                Rectangle part = tr.intersection(area);
                if (part.isEmpty()) continue;
                FileRange[] ranges = new FileRange[planes];
                for (int p = 0; p < planes; p++) {
                    int index = p * tilesPerPlane + ty * countX + tx;
                    ranges[p] = new FileRange(info.getTileOffset(index), (int)info.getTileByteCount(index));
                }
                Rectangle ir = new Rectangle(part.x - tr.x, part.y - tr.y, part.width, part.height);
                Point target = new Point(part.x - area.x, part.y - area.y);
                synchronized (lock) {
                    info.getDecoder().decode(input, ranges, info, tr, ir, raster, target);
                }
            }
        }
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
     * Keeps the input open: it is closed by its owner.
     */
    @Override
    public void close(boolean flush) {
    }
}
