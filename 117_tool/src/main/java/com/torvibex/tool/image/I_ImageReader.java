package com.torvibex.tool.image;

import com.torvibex.tool.itemio.RandomItemInput;
import com.torvibex.tool.mutable.MDouble;

/**
 * Reads the images of an image file. Readers are registered with the {@link ImageReadManager}
 * and must have a public constructor without arguments (or with one text argument, see there).
 */
public interface I_ImageReader {

    /**
     * @return the formats this reader reads.
     */
    ImageFormat[] getFormats();

    /**
     * Opens a file.
     * @param fileName the file name.
     * @throws Exception if the file cannot be opened.
     */
    void open(String fileName) throws Exception;

    /**
     * Opens an input.
     * @param input the input.
     * @throws Exception if the input cannot be opened.
     */
    void open(RandomItemInput input) throws Exception;

    /**
     * Closes the file or input.
     * @throws Exception if closing fails.
     */
    void close() throws Exception;

    /**
     * @return the number of images in the file.
     * @throws Exception if reading fails.
     */
    int getImageCount() throws Exception;

    /**
     * @param index the image index.
     * @return the information on the image.
     * @throws Exception if reading fails.
     */
    ImageInfo getImageInfo(int index) throws Exception;

    /**
     * @param index the image index.
     * @return the full image.
     * @throws Exception if reading fails.
     */
    StandardImage getImage(int index) throws Exception;

    /**
     * Gets part of an image at a reduced resolution.
     * @param index the image index.
     * @param x the left column in full-resolution pixels.
     * @param y the top row in full-resolution pixels.
     * @param width the width in full-resolution pixels.
     * @param height the height in full-resolution pixels.
     * @param scale the scale wanted (1 full resolution), set to the scale of the image returned;
     *        null for full resolution.
     * @return the image.
     * @throws Exception if reading fails.
     */
    StandardImage getImage(int index, int x, int y, int width, int height, MDouble scale) throws Exception;
}
