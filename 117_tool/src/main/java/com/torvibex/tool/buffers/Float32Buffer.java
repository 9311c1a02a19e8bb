package com.torvibex.tool.buffers;

/**
 * View of a {@link ByteBuffer} as 32-bit floats.
 */
public final class Float32Buffer {

    /** Viewed bytes. */
    private final java.nio.ByteBuffer buffer;

    /** Byte offset of the first float. */
    private final int byteOffset;

    /** Number of floats. */
    private final int length;

    /**
     * Constructor.
     * @param buffer Viewed block.
     * @param byteOffset Byte offset of the first float, a multiple of 4.
     * @param length Number of floats.
     */
    public Float32Buffer(ByteBuffer buffer, int byteOffset, int length) {
        if (byteOffset < 0 || length < 0 || byteOffset + 4L * length > buffer.size()) {
            throw new IndexOutOfBoundsException("Float32Buffer : View " + byteOffset + "+" + length + " floats exceeds " + buffer.size() + " bytes");
        }
        this.buffer = buffer.buffer;
        this.byteOffset = byteOffset;
        this.length = length;
    }

    /**
     * @param index Float index.
     * @return The float value.
     */
    public float get(int index) {
        return buffer.getFloat(byteOffset + 4 * check(index));
    }

    /**
     * @param index Float index.
     * @param value The new value.
     */
    public void set(int index, float value) {
        buffer.putFloat(byteOffset + 4 * check(index), value);
    }

    /**
     * Checks an index against the view length.
     */
    private int check(int index) {
        if (index < 0 || index >= length) {
            throw new IndexOutOfBoundsException("Float32Buffer : Index " + index + " of " + length);
        }
        return index;
    }
}
