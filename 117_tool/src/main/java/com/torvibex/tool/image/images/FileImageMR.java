/*
 * Opens a file through the reader that ImageReadManager picks, keeps its first image and that
 * image's info, and serves the image as a pyramid of levels. Each level method first checks
 * whether the reader's image is itself multi-resolution and, if so, hands the call to it.
 * Otherwise level n is the full image halved n times, and grabLevel asks the open reader again for
 * the region at that scale. The reader stays open from construction until close, because that
 * fallback path reads through it.
 */
package com.torvibex.tool.image.images;

import com.torvibex.tool.image.I_ImageReader;
import com.torvibex.tool.image.ImageColorModel;
import com.torvibex.tool.image.ImageInfo;
import com.torvibex.tool.image.ImageReadManager;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.StandardImageMR;
import com.torvibex.tool.image.raster.RasterCursor;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MDouble;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

/**
 * The multi-resolution first image of an image file. When the reader gives a multi-resolution
 * image its levels are used; otherwise the levels the reader tells of are read by asking the
 * reader for the image at their scale.
 */
public final class FileImageMR extends StandardImageMR {

    private final String fileName;
    private I_ImageReader reader;
    private final ImageInfo info;
    private StandardImage image;

    /**
     * @param fileName the file name.
     * @throws Exception if the file cannot be read.
     */
    public FileImageMR(String fileName) throws Exception {
        this.fileName = fileName;
        reader = ImageReadManager.read(fileName);
        if (reader == null) throw new RuntimeException("FileImageMR : No image reader for '" + fileName + "'");
        // If opening or reading fails, the reader is closed before the exception is rethrown, so a
        // failed constructor does not leave the file open.
        try {
            reader.open(fileName);
            info = reader.getImageInfo(0);
            image = reader.getImage(0);
        }
        catch (Exception e) {
            reader.close();
            throw e;
        }
    }

    /**
     * Returns the reader's image when it is multi-resolution, else null; every level method tests
     * this before using its own fallback.
     */
    private StandardImageMR multiResolution() {
        return (image instanceof StandardImageMR) ? (StandardImageMR)image : null;
    }

    @Override
    public int getLevelCount() {
        StandardImageMR mr = multiResolution();
        if (mr != null) return mr.getLevelCount();
        // Math.max keeps at least one level even when the reader reports zero or fewer.
        return Math.max(1, info.getLevelCount());
    }

    @Override
    public Point2D.Double getImageOffset(int level) {
        StandardImageMR mr = multiResolution();
        if (mr != null) return mr.getImageOffset(level);
        return new Point2D.Double(0, 0);
    }

    @Override
    public Point2D.Double getImageSize(int level) {
        StandardImageMR mr = multiResolution();
        if (mr != null) return mr.getImageSize(level);
        // Each level halves the full size by shifting: a width of 1000 gives 125 at level 3, and
        // 1000 >> 10 gives 0, which is raised to 1.
        return new Point2D.Double(Math.max(1, image.getWidth() >> level), Math.max(1, image.getHeight() >> level));
    }

    @Override
    public Point2D.Double getLevelExtent(int level) {
        StandardImageMR mr = multiResolution();
        if (mr != null) return mr.getLevelExtent(level);
        // Fallback levels have no offset, so their extent is just their size.
        return getImageSize(level);
    }

    @Override
    public ImageSampleModel getLevelSampleModel(int level) {
        StandardImageMR mr = multiResolution();
        if (mr != null) return mr.getLevelSampleModel(level);
        return image.getSampleModel();
    }

    @Override
    public ImageColorModel getLevelColorModel(int level) {
        StandardImageMR mr = multiResolution();
        if (mr != null) return mr.getLevelColorModel(level);
        return image.getColorModel();
    }

    /**
     * @return the transform of the image, else the one the reader tells of, or null.
     */
    @Override
    public AffineTransform getGeoTransform() {
        AffineTransform t = image.getGeoTransform();
        return (t != null) ? t : info.getTransform();
    }

    @Override
    public ImageSampleRaster grabLevel(int level, int x, int y, int width, int height) throws Exception {
        StandardImageMR mr = multiResolution();
        if (mr != null) return mr.grabLevel(level, x, y, width, height);
        if (level == 0) return image.grab(x, y, width, height);
        // Ask the reader for the region at the level's scale.
        int f = 1 << level;
        int sx = x * f;
        int sy = y * f;
        // Clamping to the right and bottom edges keeps the request inside the full image for a
        // partial last tile.
        int sw = Math.min(width * f, image.getWidth() - sx);
        int sh = Math.min(height * f, image.getHeight() - sy);
        MDouble scale = new MDouble(1.0 / f);
        // The reader may return another size than width by height, so the size is checked once the
        // pixels are grabbed.
        StandardImage part = reader.getImage(0, sx, sy, sw, sh, scale);
        ImageSampleRaster source = part.grab(0, 0, part.getWidth(), part.getHeight());
        part.close(false);
        if (source.getWidth() == width && source.getHeight() == height) return source;
        // Resample to the requested size when the reader chose another scale.
        ImageSampleRaster target = source.getSampleModel().createRaster(width, height, source.getColorModel());
        RasterCursor sc = source.createCursor();
        RasterCursor tc = target.createCursor();
        for (int j = 0; j < height; j++) {
            // Nearest row, computed in long so the product cannot overflow: with 100 source rows
            // and 50 target rows, j = 7 gives row 14; Math.min keeps the result on the last row.
            int yy = Math.min(source.getHeight() - 1, (int)((long)j * source.getHeight() / height));
            tc.setPosition(0, j);
            for (int i = 0; i < width; i++) {
                int xx = Math.min(source.getWidth() - 1, (int)((long)i * source.getWidth() / width));
                target.copyPixel(tc, source, sc.setPosition(xx, yy));
                tc.next();
            }
        }
        // Only the resampled target is returned, so the grabbed source is closed.
        source.close();
        return target;
    }

    /**
     * Closes the image and the file.
     */
    @Override
    public void close(boolean flush) {
        // The image is closed before its reader; an error from the reader is reported, not thrown,
        // and the nulled fields make a second call do nothing.
        if (image != null) image.close(flush);
        image = null;
        if (reader != null) {
            try {
                reader.close();
            }
            catch (Exception e) {
                Message.printError("FileImageMR", e, "Error while closing '" + fileName + "'");
            }
        }
        reader = null;
    }
}
