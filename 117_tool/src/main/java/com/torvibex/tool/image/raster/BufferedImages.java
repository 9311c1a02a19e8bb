package com.torvibex.tool.image.raster;

import com.torvibex.tool.image.BufferedImageFactory;
import com.torvibex.tool.image.ImageColorModel;
import com.torvibex.tool.image.ImageSampleRaster;

import java.awt.image.BufferedImage;

/**
 * Conversion of rasters to buffered images.
 */
public final class BufferedImages {

    private BufferedImages() {
    }

    /**
     * Converts a raster to an image, each pixel through the raster's color model.
     * @param raster the raster.
     * @param alpha true for an image with alpha, false for an opaque RGB image.
     * @return the image, sharing no data with the raster.
     */
    public static BufferedImage create(ImageSampleRaster raster, boolean alpha) {
        int w = raster.getWidth();
        int h = raster.getHeight();
        int[] argb = new int[w * h];
        toARGB(raster, argb);
        if (alpha) return BufferedImageFactory.createARGBInt(w, h, argb, false);
        return BufferedImageFactory.createRGBInt(w, h, argb, false);
    }

    /**
     * Converts the pixels of a raster to ARGB colors.
     * @param raster the raster.
     * @param argb receives width * height colors, row by row.
     */
    public static void toARGB(ImageSampleRaster raster, int[] argb) {
        int w = raster.getWidth();
        int h = raster.getHeight();
        // Packed 8-bit ARGB rasters are copied as they are.
        if (raster instanceof IntRaster && raster.getSampleModel().getSamplesPerPixel() == 4
                && raster.getSampleModel().getPlanarConfiguration() == 2
                && raster.getSampleModel().getBitsPerSample() == 8
                && raster.getColorModel().getBandIndex("Alpha", -1) == 0) {
            System.arraycopy((int[])raster.getBuffer(), 0, argb, 0, w * h);
            return;
        }
        ImageColorModel cm = raster.getColorModel();
        RasterCursor c = raster.createCursor();
        c.setPosition(0, 0);
        for (int i = 0, n = w * h; i < n; i++) {
            argb[i] = cm.getRGB(raster, c, null, null);
            c.next();
        }
    }
}
