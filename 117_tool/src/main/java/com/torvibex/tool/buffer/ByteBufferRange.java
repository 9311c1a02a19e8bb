package com.torvibex.tool.buffer;

import java.util.Arrays;

/**
 * A range of bytes inside a byte array.
 */
public final class ByteBufferRange {

    /** The array. */
    private final byte[] buffer;

    /** Offset of the first byte. */
    private final int offset;

    /** Number of bytes. */
    private final int size;

    /**
     * Constructor.
     * @param buffer The array.
     * @param offset Offset of the first byte.
     * @param size Number of bytes.
     */
    public ByteBufferRange(byte[] buffer, int offset, int size) {
        if (offset < 0 || size < 0 || offset + (long) size > buffer.length) {
            throw new IndexOutOfBoundsException("ByteBufferRange : Range " + offset + "+" + size + " exceeds " + buffer.length + " bytes");
        }
        this.buffer = buffer;
        this.offset = offset;
        this.size = size;
    }

    /**
     * Creates a range covering a whole array.
     * @param buffer The array.
     * @return The range.
     */
    public static ByteBufferRange wrap(byte[] buffer) {
        return new ByteBufferRange(buffer, 0, buffer.length);
    }

    /**
     * @return The array (shared, not copied).
     */
    public byte[] getBuffer() {
        return buffer;
    }

    /**
     * @return Offset of the first byte in the array.
     */
    public int getOffset() {
        return offset;
    }

    /**
     * @return Number of bytes.
     */
    public int getSize() {
        return size;
    }

    /**
     * @return A new array with a copy of the bytes of the range.
     */
    public byte[] toByteArray() {
        return Arrays.copyOfRange(buffer, offset, offset + size);
    }
}
