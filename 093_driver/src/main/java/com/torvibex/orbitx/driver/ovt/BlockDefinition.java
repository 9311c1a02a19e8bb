package com.torvibex.orbitx.driver.ovt;

import com.torvibex.orbit.core.object.spatial.SpatialBounds;

/**
 * One block of a model of an OVT file: its index in the model, the bounds and number of its
 * objects, and where its data lies in the file.
 */
final class BlockDefinition {

    private final int index;
    private final SpatialBounds bounds;
    private final int objectCount;
    private final long offset;
    private final int length;

    BlockDefinition(int index, SpatialBounds bounds, int objectCount, long offset, int length) {
        this.index = index;
        this.bounds = bounds;
        this.objectCount = objectCount;
        this.offset = offset;
        this.length = length;
    }

    /** @return Index of the block in its model */
    int a() {
        return index;
    }

    /** @return Number of objects of the block */
    int f() {
        return objectCount;
    }

    /** @return Bounds of the objects of the block, invalid when none has a spatial object */
    SpatialBounds g() {
        return bounds.copy();
    }

    /** @return File offset of the block data */
    long getOffset() {
        return offset;
    }

    /** @return Length in bytes of the block data */
    int getLength() {
        return length;
    }
}
