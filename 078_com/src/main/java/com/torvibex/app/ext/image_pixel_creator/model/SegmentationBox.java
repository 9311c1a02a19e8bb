package com.torvibex.app.ext.image_pixel_creator.model;

import java.util.ArrayList;

/**
 * A box painted into a segmentation buffer: its sequence number and the indexes of the buffer
 * pixels it set, so that deleting it clears exactly those pixels.
 */
public final class SegmentationBox {

    private final int sequence;
    private final ArrayList<Integer> bufferIndexes;

    /**
     * @param sequence      The sequence number of the box.
     * @param bufferIndexes The indexes of the buffer pixels the box set.
     */
    public SegmentationBox(int sequence, ArrayList<Integer> bufferIndexes) {
        this.sequence = sequence;
        this.bufferIndexes = bufferIndexes;
    }

    /**
     * @return The sequence number of the box.
     */
    public int getSequence() {
        return sequence;
    }

    /**
     * @return The indexes of the buffer pixels the box set.
     */
    public ArrayList<Integer> getBufferIndexes() {
        return bufferIndexes;
    }
}
