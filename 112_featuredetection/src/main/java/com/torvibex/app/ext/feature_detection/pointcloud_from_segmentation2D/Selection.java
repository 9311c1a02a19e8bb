package com.torvibex.app.ext.feature_detection.pointcloud_from_segmentation2D;

import com.torvibex.detection.detector.model.SegmentationConfigObject;

import java.io.File;

/**
 * A selection file (.ops) of the points of one segmentation class, from one segmentation detector;
 * it can be marked merged once it joined another selection of the same class.
 */
public class Selection {

    private final SegmentationConfigObject segmentationConfigObject;
    private final int segmentationClass;
    private final String filePath;
    private boolean merged;

    /**
     * @param segmentationConfigObject the segmentation detector (its classes and labels)
     * @param segmentationClass the class of the selected points
     * @param filePath the selection file
     */
    public Selection(SegmentationConfigObject segmentationConfigObject, int segmentationClass, String filePath) {
        this.segmentationConfigObject = segmentationConfigObject;
        this.segmentationClass = segmentationClass;
        this.filePath = filePath;
    }

    /** @return the segmentation detector */
    protected SegmentationConfigObject getSegmentationConfigObject() {
        return segmentationConfigObject;
    }

    /** @return the class of the selected points */
    protected int getSegmentationClass() {
        return segmentationClass;
    }

    /** @return the label of the class, null when the detector names none */
    protected String getSegmentationClassLabel() {
        return segmentationConfigObject == null ? null : segmentationConfigObject.getLabel(segmentationClass);
    }

    /** @return the selection file */
    protected String getFilePath() {
        return filePath;
    }

    /** @return true once the selection joined another one */
    protected boolean isMerged() {
        return merged;
    }

    /**
     * Deletes the selection file.
     * @return true when the file is gone
     */
    protected boolean deleteFile() {
        File file = new File(filePath);
        return !file.exists() || file.delete();
    }

    /** Marks the selection as joined to another one. */
    protected void setMerged() {
        merged = true;
    }
}
