package com.torvibex.orbitx.photo.photo;

import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.images.FileImage;
import com.torvibex.tool.image.images.RawIntARGBImage;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;

/**
 * An image file seen through its pixel grid correction (see GridCorrectionFile): each pixel takes
 * the color of the real image at the corrected position, interpolated bilinearly, so the result
 * follows the ideal camera model. Pixels that fall outside the real image are transparent.
 */
public final class GridCorrectedImage extends RawIntARGBImage {
    private final String fileName;
    private FileImage source;
    private final GridCorrection correction;

    /**
     * Opens an image file and its grid correction file.
     *
     * @param fileName The image file.
     * @throws Exception If the image or its grid file cannot be read.
     */
    public GridCorrectedImage(String fileName) throws Exception {
        this.fileName = fileName;
        this.correction = GridCorrectionFile.readFromDisk(fileName);
        this.source = new FileImage(fileName);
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
        if ((x < 0) || (y < 0) || (width < 0) || (height < 0) || (x + width > getWidth()) || (y + height > getHeight())) {
            throw new IllegalArgumentException("GridCorrectedImage : Region (" + x + "," + y + "," + width + "," + height + ") is outside the image of '" + fileName + "'");
        }
        if ((width == 0) || (height == 0)) return;

        // Real positions of the pixel centres, and the source area they cover
        final double[] sx = new double[width * height], sy = new double[width * height];
        final Point2D.Double p = new Point2D.Double();
        double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY, maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
        for (int j = 0, k = 0; j < height; j++) {
            for (int i = 0; i < width; i++, k++) {
                p.x = x + i + 0.5;
                p.y = y + j + 0.5;
                correction.correct(p);
                sx[k] = p.x - 0.5;
                sy[k] = p.y - 0.5;
                minX = Math.min(minX, sx[k]);
                minY = Math.min(minY, sy[k]);
                maxX = Math.max(maxX, sx[k]);
                maxY = Math.max(maxY, sy[k]);
            }
        }
        final Rectangle area = new Rectangle((int) Math.floor(minX), (int) Math.floor(minY), (int) Math.floor(maxX) - (int) Math.floor(minX) + 2, (int) Math.floor(maxY) - (int) Math.floor(minY) + 2)
                .intersection(new Rectangle(0, 0, getWidth(), getHeight()));
        if (area.isEmpty()) {
            Arrays.fill(argb, 0, width * height, 0);
            return;
        }
        final ImageSampleRaster raster = source.grab(area.x, area.y, area.width, area.height);
        final int[] pixels;
        try {
            final BufferedImage image = raster.asBufferedImage();
            pixels = image.getRGB(0, 0, area.width, area.height, null, 0, area.width);
        }
        finally {
            raster.close();
        }

        // Bilinear sampling of the source area
        for (int k = 0; k < width * height; k++) {
            argb[k] = PhotoImage.interpolateBilinear(pixels, area.width, area.height, sx[k] - area.x, sy[k] - area.y);
        }
    }

    @Override
    public void close(boolean flush) {
        if (source != null) {
            source.close(flush);
            source = null;
        }
    }
}
