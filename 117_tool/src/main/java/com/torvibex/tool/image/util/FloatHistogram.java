package com.torvibex.tool.image.util;

import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.raster.RasterCursor;
import com.torvibex.tool.image.sample.SampleValue;
import com.torvibex.tool.image.sample.SpecialSamples;
import com.torvibex.tool.progress.ProgressMonitor;

/**
 * Statistics of the samples of an image band.
 */
public final class FloatHistogram {

    private FloatHistogram() {
    }

    /**
     * Finds the smallest and largest normal sample of a band, reading the image row by row.
     * Missing-data, background and NaN samples are skipped.
     * @param image the image.
     * @param band the band.
     * @param monitor the progress monitor, or null.
     * @return the minimum and maximum, or null when the band has no normal sample or the
     *         monitor asks to cancel.
     * @throws Exception if reading fails.
     */
    public static double[] getMinMaxSampleValue(StandardImage image, int band, ProgressMonitor monitor)
            throws Exception {
        int w = image.getWidth();
        int h = image.getHeight();
        SpecialSamples specials = image.getColorModel().getSpecialSamples();
        SampleValue s = SampleValue.create(0.0);
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        if (monitor != null) monitor.newTask("Sample range", 0, h);
        for (int y = 0; y < h; y++) {
            if (monitor != null && monitor.position(y)) return null;
            ImageSampleRaster row = image.grab(0, y, w, 1);
            RasterCursor c = row.createCursor();
            c.setPosition(0, 0);
            for (int x = 0; x < w; x++) {
                row.getSample(c, band, s, specials);
                c.next();
                double v = s.getValue();
                if (!s.isNormal() || Double.isNaN(v)) continue;
                if (v < min) min = v;
                if (v > max) max = v;
            }
            row.close();
        }
        if (monitor != null) monitor.finishTask();
        if (min > max) return null;
        return new double[] {min, max};
    }
}
