/*
 * Serves reads of a wrapped image from whole-width horizontal bands of bandHeight rows, keeping
 * the most recently used bands in an access-ordered map. Each grab works out which bands cover the
 * requested rows, reads any band not kept, and copies the matching part of each band into one new
 * raster that the caller closes. The kept bands belong to this object: they are closed when
 * evicted or on close, never by callers. Grab and close synchronize on the object because both
 * change the shared band map.
 */
package com.torvibex.tool.image.images;

import com.torvibex.tool.image.ImageColorModel;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.raster.BufferedImages;
import com.torvibex.tool.image.util.ImageUtil;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Another image read in horizontal bands of whole rows, keeping the last bands read, so that
 * reading the image row by row or tile row by tile row reads each band of the other image once.
 */
public final class BandCachedImage implements StandardImage {

    private final StandardImage image;
    private final int bandHeight;
    private final LinkedHashMap<Integer, ImageSampleRaster> bands;

    /**
     * @param image the image to read.
     * @param bandHeight the number of rows of a band.
     * @param bandCount the number of bands kept.
     */
    public BandCachedImage(StandardImage image, int bandHeight, final int bandCount) {
        if (bandHeight < 1) throw new IllegalArgumentException("BandCachedImage : Invalid band height " + bandHeight);
        this.image = image;
        this.bandHeight = bandHeight;
        // Passing true orders the map by access, so get moves a band to the end. After each put,
        // removeEldestEntry closes and drops the least recently used band once more than bandCount
        // are kept, with bandCount below 1 treated as 1. With bandCount 2 and bands 0 and 1 kept,
        // reading band 2 closes band 0.
        this.bands = new LinkedHashMap<Integer, ImageSampleRaster>(16, 0.75f, true) {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<Integer, ImageSampleRaster> eldest) {
                if (size() <= Math.max(1, bandCount)) return false;
                eldest.getValue().close();
                return true;
            }
        };
    }

    @Override
    public int getWidth() {
        return image.getWidth();
    }

    @Override
    public int getHeight() {
        return image.getHeight();
    }

    @Override
    public ImageSampleModel getSampleModel() {
        return image.getSampleModel();
    }

    @Override
    public ImageColorModel getColorModel() {
        return image.getColorModel();
    }

    @Override
    public AffineTransform getGeoTransform() {
        return image.getGeoTransform();
    }

    /* The band holding a row, read when not kept. */
    private ImageSampleRaster getBand(int index) throws Exception {
        ImageSampleRaster band = bands.get(index);
        if (band == null) {
            int y = index * bandHeight;
            // The last band can be shorter: height 250 and bandHeight 100 give band 2 starting at
            // row 200 with 50 rows.
            band = image.grab(0, y, image.getWidth(), Math.min(bandHeight, image.getHeight() - y));
            bands.put(index, band);
        }
        return band;
    }

    @Override
    public synchronized ImageSampleRaster grab(int x, int y, int width, int height) throws Exception {
        // A zero width or height passes this check, skips the loop and gets an empty raster from
        // the fallback below.
        if (x < 0 || y < 0 || x + width > getWidth() || y + height > getHeight())
            throw new IllegalArgumentException("BandCachedImage : Region (" + x + "," + y + "," + width + "," + height
                    + ") is outside the image (" + getWidth() + "," + getHeight() + ")");
        ImageSampleRaster target = null;
        int row = y;
        while (row < y + height) {
            int index = row / bandHeight;
            ImageSampleRaster band = getBand(index);
            // The target takes the first band's sample and color models, so it matches the layout
            // of the copied samples.
            if (target == null) target = band.getSampleModel().createRaster(width, height, band.getColorModel());
            int bandY = row - index * bandHeight;
            // Copies up to whichever ends first, the request or the band. With bandHeight 100, y
            // 150 and height 100, band 1 gives rows 50 to 99 into target rows 0 to 49, then band 2
            // gives rows 0 to 49 into target rows 50 to 99.
            int rows = Math.min(y + height - row, band.getHeight() - bandY);
            ImageUtil.copyRasterPart(band, x, bandY, width, rows, target, 0, row - y);
            row += rows;
        }
        if (target == null) target = getSampleModel().createRaster(width, height, getColorModel());
        return target;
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

    @Override
    public synchronized void close(boolean flush) {
        // Clearing the map does not call removeEldestEntry, so every band is closed here first.
        for (ImageSampleRaster band : bands.values()) band.close();
        bands.clear();
        image.close(flush);
    }
}
