package com.torvibex.detection.insight.model;

import com.torvibex.tool.message.Message;

/**
 * The segmentation image of a photo of an insight scene.
 */
public final class Insight2DSegmentation {

    private final String imagePath;
    private final String segmentationPath;

    /**
     * @param imagePath        path of the photo
     * @param segmentationPath path of the segmentation image
     */
    public Insight2DSegmentation(String imagePath, String segmentationPath) {
        this.imagePath = imagePath;
        this.segmentationPath = segmentationPath;
    }

    /**
     * @return the path of the photo
     */
    public String getImagePath() {
        return imagePath;
    }

    /**
     * @return the path of the segmentation image
     */
    public String getSegmentationPath() {
        return segmentationPath;
    }

    /**
     * Print the segmentation to the log.
     */
    public void print() {
        Message.print("Insight2DSegmentation", "Photo '" + imagePath + "' : segmentation '" + segmentationPath + "'");
    }
}
