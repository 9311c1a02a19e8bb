package com.torvibex.tool.image;

import com.torvibex.tool.image.images.RasterImage;
import com.torvibex.tool.image.images.WrapperBufferedImage;
import com.torvibex.tool.image.raster.FloatRaster;
import com.torvibex.tool.image.raster.IntRaster;
import com.torvibex.tool.progress.ProgressMonitor;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Finds the writer of an image file by its extension among the registered writers, and keeps
 * the write properties that all writers share: "type" (the format extension, set from the file
 * name when missing), the georeference ("x0", "y0", "dx", "dy", "dyx", "dxy") and the transparent
 * color ("transparentcolor"). Writers are registered by class name as for the
 * {@link ImageReadManager}; the writers of the codec part are registered from the start.
 */
public final class ImageWriteManager {

    private static final String[] DEFAULT_WRITERS = {
        "com.torvibex.toolx.image.ext.oif.OIFWriter:OMI",
        "com.torvibex.toolx.image.ext.oif.OIFWriter:OIF",
        "com.torvibex.toolx.image.ext.tiff.TIFFWriter",
        "com.torvibex.toolx.image.ext.standard.StandardWriter",
        "com.torvibex.toolx.image.ext.idrisi.IdrisiWriter",
        "com.torvibex.toolx.image.ext.imageio.IIOWriter",
    };

    private static final ImageFactories<I_ImageWriter> WRITERS =
            new ImageFactories<I_ImageWriter>(I_ImageWriter.class, DEFAULT_WRITERS);

    private static final String TYPE = "type";
    private static final String TRANSPARENT_COLOR = "transparentcolor";
    private static final String[] TRANSFORM_KEYS = {"dx", "dxy", "dyx", "dy", "x0", "y0"};

    private ImageWriteManager() {
    }

    /**
     * @return a new instance of every registered writer that can be made.
     */
    public static I_ImageWriter[] getAllWriters() {
        List<I_ImageWriter> all = new ArrayList<I_ImageWriter>();
        for (String entry : WRITERS.list()) {
            I_ImageWriter writer = WRITERS.create(entry);
            if (writer != null) all.add(writer);
        }
        return all.toArray(new I_ImageWriter[0]);
    }

    /**
     * Creates the writer for a file by its extension.
     * @param fileName the file name or path ("dummy.png" to choose by format only).
     * @return a new writer, or null when no writer writes the format.
     */
    public static I_ImageWriter createWriter(String fileName) {
        String entry = WRITERS.find(fileName, I_ImageWriter::getFormats);
        return (entry != null) ? WRITERS.create(entry) : null;
    }

    /**
     * Writes an image with default properties.
     * @param fileName the file name, whose extension chooses the writer.
     * @param image the image.
     * @return null when written, else why not.
     * @throws Exception if writing fails.
     */
    public static WriteStatus write(String fileName, BufferedImage image) throws Exception {
        return write(fileName, image, null, null);
    }

    /**
     * Writes an image with default properties.
     * @param fileName the file name, whose extension chooses the writer.
     * @param image the image.
     * @return null when written, else why not.
     * @throws Exception if writing fails.
     */
    public static WriteStatus write(String fileName, StandardImage image) throws Exception {
        return write(fileName, image, null, null);
    }

    /**
     * Writes an image.
     * @param fileName the file name, whose extension chooses the writer.
     * @param image the image.
     * @param properties the write properties, or null.
     * @param monitor the progress monitor, or null.
     * @return null when written, else why not.
     * @throws Exception if writing fails.
     */
    public static WriteStatus write(String fileName, BufferedImage image, Properties properties,
            ProgressMonitor monitor) throws Exception {
        return write(fileName, new WrapperBufferedImage(image), properties, monitor);
    }

    /**
     * Writes an image.
     * @param fileName the file name, whose extension chooses the writer.
     * @param image the image.
     * @param properties the write properties, or null.
     * @param monitor the progress monitor, or null.
     * @return null when written, else why not.
     * @throws Exception if writing fails.
     */
    public static WriteStatus write(String fileName, StandardImage image, Properties properties,
            ProgressMonitor monitor) throws Exception {
        I_ImageWriter writer = createWriter(fileName);
        if (writer == null) return new WriteStatus(2, 0, "No image writer for '" + fileName + "'");
        Properties p = new Properties();
        if (properties != null)
            for (String key : properties.stringPropertyNames()) p.setProperty(key, properties.getProperty(key));
        if (p.getProperty(TYPE) == null) {
            int dot = fileName.lastIndexOf('.');
            p.setProperty(TYPE, fileName.substring(dot + 1).toLowerCase());
        }
        WriteStatus status = writer.canWrite(fileName, image.getWidth(), image.getHeight());
        if (status != null) return status;
        return writer.write(fileName, image, p, monitor);
    }

    /**
     * Writes a one-band 32-bit float raster.
     * @param fileName the file name, whose extension chooses the writer.
     * @param width the width.
     * @param height the height.
     * @param samples the samples row by row.
     * @param missingValue the missing-data sample.
     * @param transform the pixel to world transform, or null.
     * @param monitor the progress monitor, or null.
     * @return null when written, else why not.
     * @throws Exception if writing fails.
     */
    public static WriteStatus writeRasterFloat32(String fileName, int width, int height, float[] samples,
            double missingValue, AffineTransform transform, ProgressMonitor monitor) throws Exception {
        ImageSampleModel sm = new ImageSampleModel(1, 1, 108, 4, false);
        ImageColorModel cm = new ImageColorModel(new String[] {"Gray"}, null, null, missingValue, false);
        return writeRaster(fileName, new FloatRaster(sm, cm, width, height, samples), transform, monitor);
    }

    /**
     * Writes a one-band signed 16-bit raster.
     * @param fileName the file name, whose extension chooses the writer.
     * @param width the width.
     * @param height the height.
     * @param samples the samples row by row.
     * @param background the background sample.
     * @param transform the pixel to world transform, or null.
     * @param monitor the progress monitor, or null.
     * @return null when written, else why not.
     * @throws Exception if writing fails.
     */
    public static WriteStatus writeRasterInt16(String fileName, int width, int height, int[] samples, int background,
            AffineTransform transform, ProgressMonitor monitor) throws Exception {
        ImageSampleModel sm = new ImageSampleModel(1, 1, 105, 3, false);
        ImageColorModel cm = new ImageColorModel(new String[] {"Gray"}, null, (double)background, null, true);
        return writeRaster(fileName, new IntRaster(sm, cm, width, height, samples), transform, monitor);
    }

    private static WriteStatus writeRaster(String fileName, ImageSampleRaster raster, AffineTransform transform,
            ProgressMonitor monitor) throws Exception {
        Properties p = new Properties();
        if (transform != null) setTransform(p, transform);
        return write(fileName, new RasterImage(raster, raster.getColorModel(), transform), p, monitor);
    }

    /**
     * @param properties write properties.
     * @return the pixel to world transform they hold, or null.
     */
    public static AffineTransform getTransform(Properties properties) {
        if (properties == null) return null;
        double[] m = new double[6];
        for (int i = 0; i < 6; i++) {
            String v = properties.getProperty(TRANSFORM_KEYS[i]);
            if (v == null) return null;
            try {
                m[i] = Double.parseDouble(v.trim());
            }
            catch (NumberFormatException e) {
                return null;
            }
        }
        return new AffineTransform(m);
    }

    /**
     * Stores a pixel to world transform in write properties.
     * @param properties the write properties.
     * @param transform the transform.
     */
    public static void setTransform(Properties properties, AffineTransform transform) {
        double[] m = new double[6];
        transform.getMatrix(m);
        for (int i = 0; i < 6; i++) properties.setProperty(TRANSFORM_KEYS[i], "" + m[i]);
    }

    /**
     * @param properties write properties.
     * @return the transparent color they hold, or null.
     */
    public static Color getTransparentColor(Properties properties) {
        String v = (properties != null) ? properties.getProperty(TRANSPARENT_COLOR) : null;
        if (v == null) return null;
        try {
            return new Color((int)Long.parseLong(v.trim(), 16), true);
        }
        catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Stores the transparent color in write properties.
     * @param properties the write properties.
     * @param color the color, or null to remove it.
     */
    public static void setTransparentColor(Properties properties, Color color) {
        if (color == null) properties.remove(TRANSPARENT_COLOR);
        else properties.setProperty(TRANSPARENT_COLOR, Integer.toHexString(color.getRGB()));
    }

    /**
     * Parses write properties.
     * @param options the properties as "key=value;key=value;...".
     * @return the properties.
     */
    public static Properties getWriteProperties(String options) {
        Properties p = new Properties();
        if (options == null) return p;
        for (String item : options.split(";")) {
            int eq = item.indexOf('=');
            if (eq <= 0) continue;
            p.setProperty(item.substring(0, eq).trim(), item.substring(eq + 1).trim());
        }
        return p;
    }

    /**
     * Prints the write properties of every format of every writer.
     */
    public static void printAllWritePropertyInfo() {
        for (I_ImageWriter writer : getAllWriters())
            for (ImageFormat format : writer.getFormats()) writer.printPropertyInfo(format.getFileExtension());
    }
}
