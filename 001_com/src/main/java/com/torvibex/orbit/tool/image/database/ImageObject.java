package com.torvibex.orbit.tool.image.database;

import com.torvibex.tool.image.I_ImageReader;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.images.FileImage;

import java.awt.geom.AffineTransform;

/**
 * One georeferenced image of an image database: a file (or an open reader), the index of the image
 * in it, its size in pixels and the transform from its pixels to world coordinates.
 */
public final class ImageObject {

    private final int imageIndex;
    private final String fileName;
    private final int width;
    private final int height;
    private final AffineTransform transform;
    private final I_ImageReader reader;

    /**
     * @param imageIndex Index of the image in its file
     * @param fileName Path of the image file
     * @param width Width in pixels
     * @param height Height in pixels
     * @param transform Transform from pixels to world coordinates
     * @param reader Open reader of the file, or null to open the file when the image is read
     */
    public ImageObject(int imageIndex, String fileName, int width, int height, AffineTransform transform, I_ImageReader reader) {
        this.imageIndex = imageIndex;
        this.fileName = fileName;
        this.width = width;
        this.height = height;
        this.transform = new AffineTransform(transform);
        this.reader = reader;
    }

    /**
     * Gets the mean size of a pixel in world units, the square root of the area the transform
     * gives a pixel.
     * @param transform Transform from pixels to world coordinates
     * @return Pixel size
     */
    public static double getPixelSize(AffineTransform transform) {
        return Math.sqrt(Math.abs(transform.getDeterminant()));
    }

    /**
     * Gets the transform of an image without georeference: pixels of size 1, with the image
     * covering (0,0)-(width,height) and y pointing up.
     * @param width Width in pixels
     * @param height Height in pixels
     * @return The transform
     */
    public static AffineTransform createDefaultGeoTransform(int width, int height) {
        return new AffineTransform(1.0, 0.0, 0.0, -1.0, 0.0, height);
    }

    /**
     * @return Path of the image file
     */
    public final String getFileName() {
        return fileName;
    }

    /**
     * @return Transform from pixels to world coordinates
     */
    public final AffineTransform getTransform() {
        return new AffineTransform(transform);
    }

    /**
     * Gets the transform of the part of the image starting at a pixel.
     * @param x Pixel column
     * @param y Pixel row
     * @return Transform from the pixels of that part to world coordinates
     */
    public final AffineTransform getTransform(int x, int y) {
        AffineTransform result = new AffineTransform(transform);
        result.translate(x, y);
        return result;
    }

    /** @return Width in pixels */
    public final int getWidth() {
        return width;
    }

    /** @return Height in pixels */
    public final int getHeight() {
        return height;
    }

    /**
     * Opens the image for reading; the caller closes it.
     * @return The image
     * @throws Exception If the image cannot be read
     */
    public final StandardImage openImage() throws Exception {
        return (reader != null) ? reader.getImage(imageIndex) : new FileImage(fileName, imageIndex, 1.0);
    }

    @Override
    public final String toString() {
        return "[ImageObject:file='" + fileName + "',index=" + imageIndex + ",size=" + width + "x" + height + "]";
    }
}
