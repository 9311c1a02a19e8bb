package com.torvibex.orbit.core.rendergl.vector;

import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.rendergl.layer.ObjectPool;

/**
 * The loaded data of a vector block (or of a whole model), and the render objects built from it.
 */
public final class VectorBlock {

    /** The block name, null for a whole model. */
    public final String blockId;
    /** The indexed block, null for a whole model. */
    final DataSetBlock dataSetBlock;
    /** The frame time of the last use. */
    public double accessTime;
    /** True while the data is being read. */
    public boolean loading;
    /** The data, null until read. */
    public Model data;
    /** The CRS of the data. */
    public String dataCRS;
    /** The fill triangles, null until built. */
    public ObjectPool glFillTriangles;
    /** The outline triangles, null until built. */
    public ObjectPool glLineTriangles;
    /** The symbol points, null until built. */
    public ObjectPool glPoints;

    /**
     * Create a block.
     * @param blockId The block name, null for a whole model
     * @param dataSetBlock The indexed block, null for a whole model
     * @param accessTime The frame time of creation
     */
    VectorBlock(String blockId, DataSetBlock dataSetBlock, double accessTime) {
        this.blockId = blockId;
        this.dataSetBlock = dataSetBlock;
        this.accessTime = accessTime;
        this.loading = false;
    }
}
