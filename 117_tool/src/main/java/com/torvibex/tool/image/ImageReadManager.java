package com.torvibex.tool.image;

import com.torvibex.tool.image.raster.RasterCursor;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the reader of an image file by its extension among the registered readers. Readers are
 * registered by class name (see {@link #addFactory(String)}); a name may end with a colon and a
 * text that is passed to a constructor taking one text, as the Orbit image readers take their
 * format name. The readers of the codec part are registered from the start; further readers are
 * added by extensions.
 */
public final class ImageReadManager {

    private static final String[] DEFAULT_READERS = {
        "com.torvibex.toolx.image.ext.oif.OIFReader:OMI",
        "com.torvibex.toolx.image.ext.oif.OIFReader:OIF",
        "com.torvibex.toolx.image.ext.tiff.TIFFReader",
        "com.torvibex.toolx.image.ext.standard.StandardReader",
        "com.torvibex.toolx.image.ext.idrisi.IdrisiReader",
        "com.torvibex.toolx.image.ext.pgf.PGFReader",
        "com.torvibex.toolx.image.ext.mrsid.MrSIDReader",
        "com.torvibex.toolx.image.ext.ecw.ECWReader",
        "com.torvibex.toolx.image.ext.otm.OTMReader",
    };

    private static final ImageFactories<I_ImageReader> READERS =
            new ImageFactories<I_ImageReader>(I_ImageReader.class, DEFAULT_READERS);

    private ImageReadManager() {
    }

    /**
     * Registers a reader class.
     * @param className the class name, optionally followed by ':' and a constructor argument.
     */
    public static void addFactory(String className) {
        READERS.add(className);
    }

    /**
     * Removes a registered reader class.
     * @param className the name as registered.
     */
    public static void removeFactory(String className) {
        READERS.remove(className);
    }

    /**
     * @return the formats of all registered readers.
     */
    public static ImageFormat[] getAllFormats() {
        List<ImageFormat> all = new ArrayList<ImageFormat>();
        for (String entry : READERS.list())
            for (ImageFormat format : READERS.getFormats(entry, I_ImageReader::getFormats))
                all.add(format);
        return all.toArray(new ImageFormat[0]);
    }

    /**
     * Creates the reader for a file by its extension. The reader is not opened yet.
     * @param fileName the file name or path.
     * @return a new reader, or null when no reader reads the file's format.
     */
    public static I_ImageReader read(String fileName) {
        String entry = READERS.find(fileName, I_ImageReader::getFormats);
        return (entry != null) ? READERS.create(entry) : null;
    }

    /**
     * Reads the first image of a file.
     * @param fileName the file name.
     * @return the image, or null when no reader reads the file's format.
     * @throws Exception if reading fails.
     */
    public static BufferedImage readBufferedImage(String fileName) throws Exception {
        I_ImageReader reader = read(fileName);
        if (reader == null) return null;
        try {
            reader.open(fileName);
            StandardImage image = reader.getImage(0);
            BufferedImage result = image.asBufferedImage();
            image.close(false);
            return result;
        }
        finally {
            reader.close();
        }
    }

    /**
     * Reads the first band of the first image of a file as 16-bit integers.
     * @param fileName the file name.
     * @return the samples row by row, or null when no reader reads the file's format.
     * @throws Exception if reading fails.
     */
    public static int[] readRasterInt16(String fileName) throws Exception {
        I_ImageReader reader = read(fileName);
        if (reader == null) return null;
        try {
            reader.open(fileName);
            StandardImage image = reader.getImage(0);
            int width = image.getWidth();
            int height = image.getHeight();
            int[] samples = new int[width * height];
            ImageSampleRaster raster = image.grab(0, 0, width, height);
            RasterCursor c = raster.createCursor();
            c.setPosition(0, 0);
            for (int i = 0; i < samples.length; i++) {
                samples[i] = raster.getInt2(c, 0);
                c.next();
            }
            raster.close();
            image.close(false);
            return samples;
        }
        finally {
            reader.close();
        }
    }
}
