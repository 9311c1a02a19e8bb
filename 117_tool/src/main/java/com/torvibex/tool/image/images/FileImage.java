package com.torvibex.tool.image.images;

import com.torvibex.tool.image.I_ImageReader;
import com.torvibex.tool.image.ImageColorModel;
import com.torvibex.tool.image.ImageInfo;
import com.torvibex.tool.image.ImageReadManager;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MDouble;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/**
 * An image of an image file, read through the reader of its format.
 */
public final class FileImage implements StandardImage {

    private final String fileName;
    private I_ImageReader reader;
    private final ImageInfo info;
    private StandardImage image;

    /**
     * Opens the first image of a file at full resolution.
     * @param fileName the file name.
     * @throws Exception if the file cannot be read.
     */
    public FileImage(String fileName) throws Exception {
        this(fileName, 0, 1.0);
    }

    /**
     * Opens an image of a file.
     * @param fileName the file name.
     * @param imageIndex the image index in the file.
     * @param scale the resolution wanted, 1 for the full image.
     * @throws Exception if the file cannot be read.
     */
    public FileImage(String fileName, int imageIndex, double scale) throws Exception {
        this.fileName = fileName;
        reader = ImageReadManager.read(fileName);
        if (reader == null) throw new RuntimeException("FileImage : No image reader for '" + fileName + "'");
        try {
            reader.open(fileName);
            info = reader.getImageInfo(imageIndex);
            if (scale == 1.0) image = reader.getImage(imageIndex);
            else image = reader.getImage(imageIndex, 0, 0, info.getWidth(), info.getHeight(), new MDouble(scale));
        }
        catch (Exception e) {
            reader.close();
            throw e;
        }
    }

    /**
     * @return the file name.
     */
    public String getFileName() {
        return fileName;
    }

    @Override
    public int getWidth() {
        return image.getWidth();
    }

    @Override
    public int getHeight() {
        return image.getHeight();
    }

    @Override
    public ImageSampleModel getSampleModel() {
        return image.getSampleModel();
    }

    @Override
    public ImageColorModel getColorModel() {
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
    public ImageSampleRaster grab(int x, int y, int width, int height) throws Exception {
        return image.grab(x, y, width, height);
    }

    @Override
    public BufferedImage asBufferedImage() throws Exception {
        return image.asBufferedImage();
    }

    /**
     * Closes the image and the file.
     */
    @Override
    public void close(boolean flush) {
        if (image != null) image.close(flush);
        image = null;
        if (reader != null) {
            try {
                reader.close();
            }
            catch (Exception e) {
                Message.printError("FileImage", e, "Error while closing '" + fileName + "'");
            }
        }
        reader = null;
    }
}
