package com.torvibex.tool.image.images;

import com.torvibex.tool.image.ImageColorModel;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.ImageWriteManager;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.WriteStatus;
import com.torvibex.tool.image.raster.BufferedImages;
import com.torvibex.tool.image.raster.DoubleRaster;
import com.torvibex.tool.image.raster.RasterCursor;
import com.torvibex.tool.image.util.ImageUtil;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.Properties;

/**
 * An image on a raster held in memory.
 */
public final class RasterImage implements StandardImage {

    private ImageSampleRaster raster;
    private final ImageColorModel colorModel;
    private final AffineTransform geoTransform;

    /**
     * @param raster the raster.
     * @param colorModel the color model.
     * @param geoTransform the pixel to world transform, or null.
     */
    public RasterImage(ImageSampleRaster raster, ImageColorModel colorModel, AffineTransform geoTransform) {
        this.raster = raster;
        this.colorModel = colorModel;
        this.geoTransform = geoTransform;
    }

    /**
     * Creates an image on one band of 64-bit floats.
     * @param samples the samples row by row, shared with the image.
     * @param width the width.
     * @param height the height.
     * @param missingValue the missing-data sample.
     * @param geoTransform the pixel to world transform, or null.
     * @return the image.
     */
    public static RasterImage createImage(double[] samples, int width, int height, double missingValue,
            AffineTransform geoTransform) {
        ImageSampleModel sm = new ImageSampleModel(1, 1, 109, 5, false);
        ImageColorModel cm = new ImageColorModel(new String[] {"Gray"}, null, null, missingValue, false);
        return new RasterImage(new DoubleRaster(sm, cm, width, height, samples), cm, geoTransform);
    }

    /**
     * Reads one band of an image as 64-bit floats.
     * @param image the image.
     * @param band the band.
     * @return the samples row by row.
     * @throws Exception if reading fails.
     */
    public static double[] readDoubleImage(FileImage image, int band) throws Exception {
        int w = image.getWidth();
        int h = image.getHeight();
        double[] samples = new double[w * h];
        for (int y = 0; y < h; y++) {
            ImageSampleRaster row = image.grab(0, y, w, 1);
            RasterCursor c = row.createCursor();
            c.setPosition(0, 0);
            for (int x = 0; x < w; x++) {
                samples[y * w + x] = row.getFloat8(c, band);
                c.next();
            }
            row.close();
        }
        return samples;
    }

    /**
     * Reads one band of an image as 32-bit floats.
     * @param image the image.
     * @param band the band.
     * @return the samples row by row.
     * @throws Exception if reading fails.
     */
    public static float[] readFloatImage(FileImage image, int band) throws Exception {
        int w = image.getWidth();
        int h = image.getHeight();
        float[] samples = new float[w * h];
        for (int y = 0; y < h; y++) {
            ImageSampleRaster row = image.grab(0, y, w, 1);
            RasterCursor c = row.createCursor();
            c.setPosition(0, 0);
            for (int x = 0; x < w; x++) {
                samples[y * w + x] = row.getFloat4(c, band);
                c.next();
            }
            row.close();
        }
        return samples;
    }

    /**
     * Writes an image with its georeference.
     * @param image the image.
     * @param fileName the file name, whose extension chooses the writer.
     * @return null when written, else why not.
     * @throws Exception if writing fails.
     */
    public static WriteStatus writeImage(RasterImage image, String fileName) throws Exception {
        Properties properties = new Properties();
        if (image.getGeoTransform() != null) ImageWriteManager.setTransform(properties, image.getGeoTransform());
        return ImageWriteManager.write(fileName, image, properties, null);
    }

    /**
     * @return the raster of the image.
     */
    public ImageSampleRaster getRaster() {
        return raster;
    }

    @Override
    public int getWidth() {
        return raster.getWidth();
    }

    @Override
    public int getHeight() {
        return raster.getHeight();
    }

    @Override
    public ImageSampleModel getSampleModel() {
        return raster.getSampleModel();
    }

    @Override
    public ImageColorModel getColorModel() {
        return colorModel;
    }

    @Override
    public AffineTransform getGeoTransform() {
        return (geoTransform != null) ? new AffineTransform(geoTransform) : null;
    }

    @Override
    public ImageSampleRaster grab(int x, int y, int width, int height) throws Exception {
        ImageSampleRaster part = raster.getSampleModel().createRaster(width, height, colorModel);
        ImageUtil.copyRasterPart(raster, x, y, width, height, part, 0, 0);
        return part;
    }

    @Override
    public BufferedImage asBufferedImage() {
        return BufferedImages.create(raster, true);
    }

    @Override
    public void close(boolean flush) {
        if (flush && raster != null) raster.close();
    }
}
