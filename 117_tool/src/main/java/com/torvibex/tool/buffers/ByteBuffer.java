package com.torvibex.tool.buffers;

/**
 * Fixed size block of bytes, in native byte order, that typed buffers (such as
 * {@link Float32Buffer} and {@link Int8Buffer}) view, for example to fill graphics buffers.
 */
public final class ByteBuffer {

    /** The bytes. */
    final java.nio.ByteBuffer buffer;

    /**
     * Creates a block of zero bytes.
     * @param size Number of bytes.
     */
    public ByteBuffer(int size) {
        this(java.nio.ByteBuffer.allocateDirect(size).order(java.nio.ByteOrder.nativeOrder()));
    }

    /**
     * Wraps an NIO buffer.
     */
    private ByteBuffer(java.nio.ByteBuffer buffer) {
        this.buffer = buffer;
    }

    /**
     * Creates a block with a copy of a byte array.
     * @param data The bytes.
     * @return The block.
     */
    public static ByteBuffer fromByteArray(byte[] data) {
        ByteBuffer result = new ByteBuffer(data.length);
        result.buffer.put(data);
        result.buffer.clear();
        return result;
    }

    /**
     * @return Number of bytes.
     */
    public int size() {
        return buffer.capacity();
    }
}
