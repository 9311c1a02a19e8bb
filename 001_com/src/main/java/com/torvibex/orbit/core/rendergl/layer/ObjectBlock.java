package com.torvibex.orbit.core.rendergl.layer;

import com.torvibex.orbit.core.geom.OBounds3D;
import com.torvibex.orbit.core.rendergl.DataBlock;
import com.torvibex.tool.CanClose;
import com.torvibex.tool.buffers.ByteBuffer;

/**
 * A block of packed render objects (points or triangles in the pool's object format), relative to
 * the pool origin.
 */
public final class ObjectBlock extends DataBlock implements CanClose {

    /** The block identifier in its pool. */
    private final int id;
    /** The number of objects. */
    private final int objectCount;
    /** The packed object data, null once closed. */
    private ByteBuffer blockData;
    /** The bounds of the objects, relative to the pool origin. */
    private final OBounds3D objectBounds;

    /**
     * Create a block.
     * @param id The block identifier
     * @param objectCount The number of objects
     * @param blockData The packed object data
     * @param objectBounds The object bounds, relative to the pool origin
     */
    public ObjectBlock(int id, int objectCount, ByteBuffer blockData, OBounds3D objectBounds) {
        super(0.0);
        this.id = id;
        this.objectCount = objectCount;
        this.blockData = blockData;
        this.objectBounds = objectBounds;
    }

    /**
     * Get the block identifier.
     */
    public int getId() {
        return id;
    }

    /**
     * Get the number of objects.
     */
    public int getObjectCount() {
        return objectCount;
    }

    /**
     * Get the packed object data (null once closed).
     */
    public ByteBuffer getBlockData() {
        return blockData;
    }

    /**
     * Get the object bounds, relative to the pool origin.
     */
    public OBounds3D getObjectBounds() {
        return objectBounds;
    }

    @Override
    public long getBlockDataSize() {
        return (blockData == null) ? 0L : blockData.size();
    }

    /**
     * Check if the block was closed.
     */
    public boolean isClosed() {
        return blockData == null;
    }

    /**
     * Release the block data.
     */
    @Override
    public void close() {
        blockData = null;
    }
}
