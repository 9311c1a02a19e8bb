/*
 * Pairs an integer class label with the SPath outlining its pixel area; the constructor does not
 * check the label, but ImageSegmentationObject only passes labels of zero or more.
 */
package com.torvibex.app.ext.image_pixel_creator.model;

import com.torvibex.orbit.core.spath.SPath;

public final class SegmentationPixelObject {

    private int classLabel;
    private SPath pixelArea;

    public SegmentationPixelObject(int classLabel, SPath pixelArea) {

        this.classLabel = classLabel;
        this.pixelArea = pixelArea;

    }

    public final int getClassLabel () {
        return classLabel;
    }

    public final SPath getPixelArea () {
        return pixelArea;
    }

}
