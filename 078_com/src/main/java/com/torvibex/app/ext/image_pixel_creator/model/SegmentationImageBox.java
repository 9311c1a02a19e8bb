package com.torvibex.app.ext.image_pixel_creator.model;

import com.torvibex.orbit.core.spath.SPath;

/**
 * A painted box as shown on the map: its outline in view coordinates (where a click removes it),
 * the detector of its segmentation and its sequence number.
 */
public final class SegmentationImageBox {

    private final String detectorName;
    private final int sequence;
    private final SPath imageBox;

    /**
     * @param detectorName The detector of the segmentation.
     * @param sequence     The sequence number of the box.
     * @param imageBox     The outline of the box in view coordinates.
     */
    public SegmentationImageBox(String detectorName, int sequence, SPath imageBox) {
        this.detectorName = detectorName;
        this.sequence = sequence;
        this.imageBox = imageBox;
    }

    /**
     * @return The detector of the segmentation.
     */
    public String getDetectorName() {
        return detectorName;
    }

    /**
     * @return The sequence number of the box.
     */
    public int getSequence() {
        return sequence;
    }

    /**
     * @return The outline of the box in view coordinates.
     */
    public SPath getImageBox() {
        return imageBox;
    }
}
