package com.torvibex.orbit.core.rendergl.data;

import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.rendergl.DataBlock;

/**
 * A block of a hierarchical data model (such as a tile of a tile set): its bounds, its geometric
 * error (the size of the detail it leaves out), its children and whether its content is loaded.
 */
public abstract class DataModelBlock extends DataBlock {

    /**
     * Create a block.
     */
    protected DataModelBlock() {
        super(0.0);
    }

    /**
     * Get the bounds of the block in the data CRS.
     */
    public abstract SpatialBounds getSpatialBounds();

    /**
     * Get the geometric error of the block content, in data units; 0 for full detail.
     */
    public abstract double getGeometricError();

    /**
     * Get the number of child blocks.
     */
    public abstract int getChildCount();

    /**
     * Get a child block.
     */
    public abstract DataModelBlock getChildBlock(int index);

    /**
     * Check if the content of the block is loaded (a block without content counts as loaded).
     */
    public abstract boolean isContentLoaded();
}
