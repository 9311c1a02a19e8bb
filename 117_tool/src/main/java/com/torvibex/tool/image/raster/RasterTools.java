package com.torvibex.tool.image.raster;

import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.sample.SampleValue;

/**
 * Raster statistics and filling.
 */
public final class RasterTools {

    private RasterTools() {
    }

    /**
     * Finds the smallest and largest sample of a band, skipping NaN and the missing value.
     * @param raster the raster.
     * @param band the band.
     * @param missingValue the value to skip, or null.
     * @return the minimum and maximum samples, or null when the band has no valid sample.
     */
    public static SampleValue[] getMinMaxSample(ImageSampleRaster raster, int band, Double missingValue) {
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        boolean found = false;
        RasterCursor c = raster.createCursor();
        c.setPosition(0, 0);
        for (int i = 0, n = raster.getWidth() * raster.getHeight(); i < n; i++) {
            double v = raster.getFloat8(c, band);
            c.next();
            if (Double.isNaN(v)) continue;
            if (missingValue != null && v == missingValue.doubleValue()) continue;
            if (v < min) min = v;
            if (v > max) max = v;
            found = true;
        }
        if (!found) return null;
        return new SampleValue[] {SampleValue.create(min), SampleValue.create(max)};
    }

    /**
     * Tests whether all samples of all bands hold one value.
     * @param raster the raster.
     * @return that value, or null when the samples differ or the raster is empty.
     */
    public static SampleValue isFilled(ImageSampleRaster raster) {
        int bands = raster.getSampleModel().getSamplesPerPixel();
        int n = raster.getWidth() * raster.getHeight();
        if (n == 0) return null;
        RasterCursor c = raster.createCursor();
        c.setPosition(0, 0);
        double first = raster.getFloat8(c, 0);
        for (int i = 0; i < n; i++) {
            for (int b = 0; b < bands; b++) {
                double v = raster.getFloat8(c, b);
                if (v != first && !(Double.isNaN(v) && Double.isNaN(first))) return null;
            }
            c.next();
        }
        return SampleValue.create(first);
    }

    /**
     * Sets all bands of a rectangle of pixels to one value.
     * @param raster the raster.
     * @param x the left column.
     * @param y the top row.
     * @param width the rectangle width.
     * @param height the rectangle height.
     * @param value the value.
     */
    public static void fillPart(ImageSampleRaster raster, int x, int y, int width, int height, SampleValue value) {
        int bands = raster.getSampleModel().getSamplesPerPixel();
        RasterCursor c = raster.createCursor();
        for (int j = 0; j < height; j++) {
            c.setPosition(x, y + j);
            for (int i = 0; i < width; i++) {
                for (int b = 0; b < bands; b++) raster.setSample(c, b, value, null);
                c.next();
            }
        }
    }
}
