package com.torvibex.app.ext.image_pixel_creator.model;

import com.torvibex.detection.detector.model.SegmentationConfigObject;

/**
 * The pixels of one segmentation of an image as they are edited: one int a pixel of the original
 * image, row by row (0 for no class, else the class label), for the detector of a segmentation
 * configuration, with the segmentation file they are saved to.
 */
public final class SegmentationBuffer {

    private final SegmentationConfigObject configObject;
    private final String fileName;
    private final int[] pixelBuffer;

    /**
     * Create a buffer of the size of an image, all pixels without a class.
     *
     * @param configObject The segmentation configuration.
     * @param fileName     The segmentation file.
     * @param width        Width of the image.
     * @param height       Height of the image.
     */
    public SegmentationBuffer(SegmentationConfigObject configObject, String fileName, int width, int height) {
        this.configObject = configObject;
        this.fileName = fileName;
        this.pixelBuffer = new int[width * height];
    }

    /**
     * @return The segmentation configuration.
     */
    public SegmentationConfigObject getConfigObject() {
        return configObject;
    }

    /**
     * @return The detector of the segmentation configuration.
     */
    public String getDetectorName() {
        return configObject.getDetectorName();
    }

    /**
     * @return The segmentation file.
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * @return The pixels (edited in place).
     */
    public int[] getPixelBuffer() {
        return pixelBuffer;
    }

    /**
     * @return The number of pixels with a class.
     */
    public int countPixels() {
        int count = 0;
        for (int value : pixelBuffer) {
            if (value != 0) count++;
        }
        return count;
    }
}
