package com.torvibex.app.ext.image_pixel_creator.model;

import java.util.ArrayList;

/**
 * The boxes painted for the segmentation of one detector; a segmentation takes painted boxes
 * only once its rectangles exist.
 */
public final class SegmentationRectangles {

    private final String detectorName;
    private final ArrayList<SegmentationBounds> bounds = new ArrayList<SegmentationBounds>();

    /**
     * @param detectorName The detector of the segmentation.
     */
    public SegmentationRectangles(String detectorName) {
        this.detectorName = detectorName;
    }

    /**
     * @return The detector of the segmentation.
     */
    public String getDetectorName() {
        return detectorName;
    }

    /**
     * @return The groups of boxes (edited in place).
     */
    public ArrayList<SegmentationBounds> getBounds() {
        return bounds;
    }
}
