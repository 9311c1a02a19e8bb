/*
 * Presents another image shrunk by a whole factor, computing pixels on request. grab maps the
 * requested rectangle back to the source, grabs it once, and fills each target pixel either by
 * copying the top-left pixel of its square or by averaging each band over the square's normal
 * samples. The geotransform is scaled to match, and closing passes through to the wrapped image.
 */
package com.torvibex.tool.image.images;

import com.torvibex.tool.image.ImageColorModel;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.raster.BufferedImages;
import com.torvibex.tool.image.raster.RasterCursor;
import com.torvibex.tool.image.sample.SampleValue;
import com.torvibex.tool.image.sample.SpecialSamples;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/**
 * Another image reduced by a whole factor: each pixel stands for a square of factor x factor
 * pixels of the other image, either its top-left pixel or the average of its normal samples.
 */
public final class ScaledImage implements StandardImage {

    /** Each pixel takes the top-left pixel of its square. */
    public static final int NEAREST = 0;
    /** Each pixel takes the average of the normal samples of its square. */
    public static final int AVERAGE = 1;

    private final StandardImage image;
    private final int factor;
    /**
     * Any value other than NEAREST is treated as averaging in grab.
     */
    private final int method;

    /**
     * @param image the image to reduce.
     * @param factor the reduction factor, at least 1.
     * @param method {@link #NEAREST} or {@link #AVERAGE}.
     */
    public ScaledImage(StandardImage image, int factor, int method) {
        if (factor < 1) throw new IllegalArgumentException("ScaledImage : Invalid factor " + factor);
        this.image = image;
        this.factor = factor;
        this.method = method;
    }

    /**
     * @return the image that is reduced.
     */
    public StandardImage getUnscaledImage() {
        return image;
    }

    @Override
    public int getWidth() {
        // Integer division drops leftover columns, as 1001 / 4 gives 250; an image narrower than
        // the factor still gives one column.
        return Math.max(1, image.getWidth() / factor);
    }

    @Override
    public int getHeight() {
        return Math.max(1, image.getHeight() / factor);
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
        AffineTransform t = image.getGeoTransform();
        if (t == null) return null;
        // The transform is copied before scaling, so the wrapped image's own transform is not
        // changed; target pixel i then maps to source pixel i * factor.
        t = new AffineTransform(t);
        t.scale(factor, factor);
        return t;
    }

    @Override
    public ImageSampleRaster grab(int x, int y, int width, int height) throws Exception {
        int sx = x * factor;
        int sy = y * factor;
        // The source rectangle is clamped to the image edges: width 3 with factor 4 gives one
        // target column but sw = min(4, 3) = 3.
        int sw = Math.min(width * factor, image.getWidth() - sx);
        int sh = Math.min(height * factor, image.getHeight() - sy);
        ImageSampleRaster source = image.grab(sx, sy, sw, sh);
        ImageSampleRaster target = source.getSampleModel().createRaster(width, height, source.getColorModel());
        int bands = source.getSampleModel().getSamplesPerPixel();
        SpecialSamples specials = source.getColorModel().getSpecialSamples();
        SampleValue s = SampleValue.create(0.0);
        RasterCursor sc = source.createCursor();
        RasterCursor tc = target.createCursor();
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                tc.setPosition(i, j);
                // Clamping to the last grabbed column and row keeps a partial or missing square
                // reading a real pixel.
                int x0 = Math.min(i * factor, sw - 1);
                int y0 = Math.min(j * factor, sh - 1);
                if (method == NEAREST) {
                    target.copyPixel(tc, source, sc.setPosition(x0, y0));
                    continue;
                }
                // The square ends at the grabbed edge, so the last square may hold fewer than
                // factor x factor pixels.
                int x1 = Math.min(x0 + factor, sw);
                int y1 = Math.min(y0 + factor, sh);
                for (int b = 0; b < bands; b++) {
                    double sum = 0;
                    int n = 0;
                    for (int yy = y0; yy < y1; yy++)
                        for (int xx = x0; xx < x1; xx++) {
                            source.getSample(sc.setPosition(xx, yy), b, s, specials);
                            // Samples that the color model's special samples mark as not normal,
                            // such as missing data, are left out of the average.
                            if (!s.isNormal()) continue;
                            sum += s.getValue();
                            n++;
                        }
                    if (n > 0) s.setValue(sum / n);
                    else source.getSample(sc.setPosition(x0, y0), b, s, specials);
                    target.setSample(tc, b, s, specials);
                }
            }
        }
        // The grabbed source is only needed while the target is filled.
        source.close();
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
    public void close(boolean flush) {
        // Closing this view also closes the image it reduces.
        image.close(flush);
    }
}
