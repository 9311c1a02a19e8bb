package com.torvibex.app.ext.image_pixel_creator.model;

import java.util.ArrayList;

/**
 * A group of boxes painted into a segmentation buffer.
 */
public final class SegmentationBounds {

    private final ArrayList<SegmentationBox> list = new ArrayList<SegmentationBox>();

    /**
     * @return The boxes (edited in place).
     */
    public ArrayList<SegmentationBox> getList() {
        return list;
    }
}
