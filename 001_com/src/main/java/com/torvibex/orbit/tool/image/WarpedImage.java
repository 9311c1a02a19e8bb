package com.torvibex.orbit.tool.image;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.tool.image.database.ImageObject;
import com.torvibex.tool.image.ImageColorModel;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.raster.BufferedImages;
import com.torvibex.tool.image.raster.RasterCursor;
import com.torvibex.tool.image.sample.SampleValue;
import com.torvibex.tool.image.sample.SpecialSamples;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

/**
 * An image reprojected to another CRS. The exact transformation is computed on a grid of target
 * pixels and interpolated in between; pixels take the nearest source pixel. Target pixels that no
 * source pixel covers get the missing sample of the source (0 without one).
 */
public final class WarpedImage implements StandardImage {

    private final StandardImage source;
    private final AffineTransform sourceInverse;
    private final CRSTransform crsTransform;
    private final AffineTransform geoTransform;
    private final int width;
    private final int height;
    private final int step;

    /**
     * @param source Image to reproject
     * @param sourceTransform Transform from source pixels to source CRS coordinates
     * @param crsTransform Transformation from the source CRS to the target CRS
     * @param targetTransform Transform from target pixels to target CRS coordinates, or null for a
     *        north-up grid covering the reprojected image with about the same number of pixels
     * @param step Spacing in pixels of the grid of exactly transformed points (at least 1)
     * @throws Exception If a transform cannot be inverted or the bounds cannot be reprojected
     */
    public WarpedImage(StandardImage source, AffineTransform sourceTransform, CRSTransform crsTransform,
                       AffineTransform targetTransform, int step) throws Exception {
        this.source = source;
        this.sourceInverse = sourceTransform.createInverse();
        this.crsTransform = crsTransform;
        this.step = Math.max(1, step);
        // Bounds of the reprojected border of the source
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        int sw = source.getWidth(), sh = source.getHeight();
        Point2D.Double point = new Point2D.Double();
        for (int i = 0; i <= 2 * (sw + sh); i += this.step) {
            int p = Math.min(i, 2 * (sw + sh));
            if (p <= sw) point.setLocation(p, 0);
            else if (p <= sw + sh) point.setLocation(sw, p - sw);
            else if (p <= 2 * sw + sh) point.setLocation(2 * sw + sh - p, sh);
            else point.setLocation(0, 2 * (sw + sh) - p);
            sourceTransform.transform(point, point);
            Coord3dDouble target = crsTransform.transform(new Coord3dDouble(point.x, point.y, 0.0));
            minX = Math.min(minX, target.getX());
            minY = Math.min(minY, target.getY());
            maxX = Math.max(maxX, target.getX());
            maxY = Math.max(maxY, target.getY());
        }
        if (targetTransform != null) {
            this.geoTransform = new AffineTransform(targetTransform);
            AffineTransform inverse = targetTransform.createInverse();
            double pxMax = 0, pyMax = 0;
            for (int c = 0; c < 4; c++) {
                point.setLocation(((c & 1) == 0) ? minX : maxX, ((c & 2) == 0) ? minY : maxY);
                inverse.transform(point, point);
                pxMax = Math.max(pxMax, point.x);
                pyMax = Math.max(pyMax, point.y);
            }
            this.width = Math.max(1, (int) Math.ceil(pxMax));
            this.height = Math.max(1, (int) Math.ceil(pyMax));
        } else {
            // Same pixel count as the source, in the target extent
            double pixelSize = Math.sqrt((maxX - minX) * (maxY - minY) / ((double) sw * sh));
            if (!(pixelSize > 0.0)) pixelSize = ImageObject.getPixelSize(sourceTransform);
            this.geoTransform = new AffineTransform(pixelSize, 0.0, 0.0, -pixelSize, minX, maxY);
            this.width = Math.max(1, (int) Math.ceil((maxX - minX) / pixelSize));
            this.height = Math.max(1, (int) Math.ceil((maxY - minY) / pixelSize));
        }
    }

    @Override
    public final int getWidth() {
        return width;
    }

    @Override
    public final int getHeight() {
        return height;
    }

    @Override
    public final ImageSampleModel getSampleModel() {
        return source.getSampleModel();
    }

    @Override
    public final ImageColorModel getColorModel() {
        return source.getColorModel();
    }

    @Override
    public final AffineTransform getGeoTransform() {
        return new AffineTransform(geoTransform);
    }

    /** Source pixel position of a target pixel position, or null if it cannot be reprojected. */
    private Point2D.Double toSource(double x, double y) {
        Point2D.Double point = new Point2D.Double(x, y);
        geoTransform.transform(point, point);
        try {
            Coordinate world = crsTransform.inverseTransform(new Coord3dDouble(point.x, point.y, 0.0));
            point.setLocation(world.getX(), world.getY());
        } catch (RuntimeException e) {
            return null;
        }
        sourceInverse.transform(point, point);
        return (Double.isNaN(point.x) || Double.isNaN(point.y)) ? null : point;
    }

    @Override
    public final ImageSampleRaster grab(int x, int y, int w, int h) throws Exception {
        ImageSampleRaster target = getSampleModel().createRaster(w, h, getColorModel());
        SpecialSamples specials = getColorModel().getSpecialSamples();
        Double missing = getColorModel().getMissingValue();
        SampleValue fill = SampleValue.create((missing == null) ? 0.0 : missing.doubleValue());
        int bands = getSampleModel().getSamplesPerPixel();
        RasterCursor tc = target.createCursor();
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                tc.setPosition(i, j);
                for (int b = 0; b < bands; b++) target.setSample(tc, b, fill, specials);
            }
        }
        // Exact source positions on the grid nodes of the request (pixel centers)
        int nx = (w + step - 1) / step + 1, ny = (h + step - 1) / step + 1;
        Point2D.Double[][] grid = new Point2D.Double[ny][nx];
        double sx0 = Double.MAX_VALUE, sy0 = Double.MAX_VALUE, sx1 = -Double.MAX_VALUE, sy1 = -Double.MAX_VALUE;
        for (int gj = 0; gj < ny; gj++) {
            for (int gi = 0; gi < nx; gi++) {
                Point2D.Double p = toSource(x + Math.min(gi * step, w) + 0.5, y + Math.min(gj * step, h) + 0.5);
                grid[gj][gi] = p;
                if (p == null) continue;
                sx0 = Math.min(sx0, p.x);
                sy0 = Math.min(sy0, p.y);
                sx1 = Math.max(sx1, p.x);
                sy1 = Math.max(sy1, p.y);
            }
        }
        int ax = Math.max(0, (int) Math.floor(sx0) - 1), ay = Math.max(0, (int) Math.floor(sy0) - 1);
        int bx = Math.min(source.getWidth(), (int) Math.ceil(sx1) + 1), by = Math.min(source.getHeight(), (int) Math.ceil(sy1) + 1);
        if ((ax >= bx) || (ay >= by)) return target;
        ImageSampleRaster raster = source.grab(ax, ay, bx - ax, by - ay);
        try {
            RasterCursor sc = raster.createCursor();
            for (int j = 0; j < h; j++) {
                int gj = Math.min(j / step, ny - 2);
                double fy = (j - gj * step) / (double) Math.max(1, Math.min((gj + 1) * step, h) - gj * step);
                for (int i = 0; i < w; i++) {
                    int gi = Math.min(i / step, nx - 2);
                    Point2D.Double p00 = grid[gj][gi], p10 = grid[gj][gi + 1], p01 = grid[gj + 1][gi], p11 = grid[gj + 1][gi + 1];
                    if ((p00 == null) || (p10 == null) || (p01 == null) || (p11 == null)) continue;
                    double fx = (i - gi * step) / (double) Math.max(1, Math.min((gi + 1) * step, w) - gi * step);
                    double px = (1 - fy) * ((1 - fx) * p00.x + fx * p10.x) + fy * ((1 - fx) * p01.x + fx * p11.x);
                    double py = (1 - fy) * ((1 - fx) * p00.y + fx * p10.y) + fy * ((1 - fx) * p01.y + fx * p11.y);
                    int rx = (int) Math.floor(px) - ax, ry = (int) Math.floor(py) - ay;
                    if ((rx < 0) || (ry < 0) || (rx >= raster.getWidth()) || (ry >= raster.getHeight())) continue;
                    target.copyPixel(tc.setPosition(i, j), raster, sc.setPosition(rx, ry));
                }
            }
        } finally {
            raster.close();
        }
        return target;
    }

    @Override
    public final BufferedImage asBufferedImage() throws Exception {
        ImageSampleRaster raster = grab(0, 0, width, height);
        try {
            return BufferedImages.create(raster, true);
        } finally {
            raster.close();
        }
    }

    /**
     * Closes the source image.
     */
    @Override
    public final void close(boolean flush) {
        source.close(flush);
    }
}
