package com.torvibex.orbit.core.rendergl.graphics;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A vertex or index buffer of the software renderer: a block of bytes in native order.
 */
public final class GLBuffer {

    /** The buffer bytes, empty until data is uploaded. */
    private ByteBuffer data;

    /**
     * Create an empty buffer.
     */
    GLBuffer() {
        this.data = ByteBuffer.allocate(0).order(ByteOrder.nativeOrder());
    }

    /**
     * Get the buffer bytes.
     */
    ByteBuffer getData() {
        return data;
    }

    /**
     * Replace the buffer bytes.
     */
    void setData(ByteBuffer data) {
        this.data = data.order(ByteOrder.nativeOrder());
    }

    /**
     * Get the size of the buffer in bytes.
     */
    public int getSize() {
        return data.capacity();
    }
}
