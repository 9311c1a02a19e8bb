/*
 * Holds, for one segmentation file, its config object, its path and the labelled pixel areas read
 * from it, as built by ImageSegmentationObject's loader; the list is stored and returned without
 * copying, so callers share it.
 */
package com.torvibex.app.ext.image_pixel_creator.model;

import com.torvibex.detection.detector.model.SegmentationConfigObject;

import java.util.ArrayList;

public final class SegmentationObject {

    private SegmentationConfigObject configObject;
    private String fileName;
    private ArrayList<SegmentationPixelObject> pixelObjects;

    public SegmentationObject (SegmentationConfigObject configObject, String fileName, ArrayList<SegmentationPixelObject> pixelObjects) {

        this.configObject = configObject;
        this.fileName = fileName;
        this.pixelObjects = pixelObjects;

    }

    public final SegmentationConfigObject getConfigObject () {
        return configObject;
    }

    public final String getFileName () {
        return fileName;
    }

    public final ArrayList<SegmentationPixelObject> getPixelObjects () {
        return pixelObjects;
    }

}
