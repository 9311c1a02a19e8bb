package com.torvibex.orbit.core.rendergl.vector;

import com.torvibex.orbit.core.object.spatial.SpatialBounds;

/**
 * A block of a model in a data set, as indexed for loading: its name, bounds (object CRS) and
 * object count.
 */
final class DataSetBlock {

    /** The block name in the data set. */
    String name;
    /** The bounds of the block, in the object CRS. */
    SpatialBounds bounds;
    /** The number of objects, 0 until the block is read. */
    long objectCount;

    DataSetBlock() {
        this.name = null;
        this.bounds = new SpatialBounds();
        this.objectCount = 0;
    }
}
