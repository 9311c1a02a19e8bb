package com.torvibex.app.ext.image_pixel_creator.model;

import com.torvibex.detection.detector.model.SegmentationConfigObject;
import com.torvibex.orbit.core.spath.SPath;

import java.util.ArrayList;

/**
 * The pixels of a segmentation buffer as drawn in the current view: one square (in view
 * coordinates) a pixel with a class, for a segmentation configuration and file.
 */
public final class SegmentationPixels {

    private final SegmentationConfigObject configObject;
    private final String detectorName;
    private final ArrayList<SPath> bounds;

    /**
     * @param configObject The segmentation configuration.
     * @param detectorName The detector (or segmentation file) the pixels belong to.
     * @param bounds       The squares of the pixels.
     */
    public SegmentationPixels(SegmentationConfigObject configObject, String detectorName, ArrayList<SPath> bounds) {
        this.configObject = configObject;
        this.detectorName = detectorName;
        this.bounds = bounds;
    }

    /**
     * @return The segmentation configuration.
     */
    public SegmentationConfigObject getConfigObject() {
        return configObject;
    }

    /**
     * @return The detector (or segmentation file) the pixels belong to.
     */
    public String getDetectorName() {
        return detectorName;
    }

    /**
     * @return The squares of the pixels.
     */
    public ArrayList<SPath> getBounds() {
        return bounds;
    }
}
