package com.torvibex.orbit.core.rendergl;

import com.torvibex.orbit.core.rendergl.graphics.GLBuffer;
import com.torvibex.orbit.core.rendergl.layer.ObjectBlock;

/**
 * An object block uploaded to a graphics buffer.
 */
public final class BufferedDataBlock {

    /** The uploaded block. */
    private final ObjectBlock block;
    /** The buffer holding the block data. */
    private final GLBuffer buffer;
    /** The byte offset of the block in the buffer. */
    private final int offset;

    BufferedDataBlock(ObjectBlock block, GLBuffer buffer, int offset) {
        this.block = block;
        this.buffer = buffer;
        this.offset = offset;
    }

    /**
     * Get the uploaded block.
     */
    public ObjectBlock getBlock() {
        return block;
    }

    /**
     * Get the buffer holding the block data.
     */
    public GLBuffer getGLBuffer() {
        return buffer;
    }

    /**
     * Get the byte offset of the block data in the buffer.
     */
    public int getGLBufferOffset() {
        return offset;
    }
}
