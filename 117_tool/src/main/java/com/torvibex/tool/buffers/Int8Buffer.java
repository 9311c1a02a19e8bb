package com.torvibex.tool.buffers;

/**
 * View of a {@link ByteBuffer} as 8-bit integers.
 */
public final class Int8Buffer {

    /** Viewed bytes. */
    private final java.nio.ByteBuffer buffer;

    /** Byte offset of the first value. */
    private final int byteOffset;

    /** Number of values. */
    private final int length;

    /**
     * Constructor.
     * @param buffer Viewed block.
     * @param byteOffset Byte offset of the first value.
     * @param length Number of values.
     */
    public Int8Buffer(ByteBuffer buffer, int byteOffset, int length) {
        if (byteOffset < 0 || length < 0 || byteOffset + (long) length > buffer.size()) {
            throw new IndexOutOfBoundsException("Int8Buffer : View " + byteOffset + "+" + length + " bytes exceeds " + buffer.size() + " bytes");
        }
        this.buffer = buffer.buffer;
        this.byteOffset = byteOffset;
        this.length = length;
    }

    /**
     * Sets a value; only its lowest 8 bits are stored, so 255 and -1 store the same byte.
     * @param index Value index.
     * @param value The new value.
     */
    public void set(int index, int value) {
        if (index < 0 || index >= length) {
            throw new IndexOutOfBoundsException("Int8Buffer : Index " + index + " of " + length);
        }
        buffer.put(byteOffset + index, (byte) value);
    }

    /**
     * Gets a value.
     * @param index Value index.
     * @return The signed 8-bit value.
     */
    public int get(int index) {
        if (index < 0 || index >= length) {
            throw new IndexOutOfBoundsException("Int8Buffer : Index " + index + " of " + length);
        }
        return buffer.get(byteOffset + index);
    }
}
