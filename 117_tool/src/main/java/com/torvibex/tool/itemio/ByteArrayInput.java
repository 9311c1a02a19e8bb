package com.torvibex.tool.itemio;

/**
 * Random input over a part of a byte array.
 */
public class ByteArrayInput extends RandomItemInput {
    private final byte[] buffer;
    private final int offset;
    private final int length;
    private final String description;
    /** Read position relative to offset. */
    private int position;

    /**
     * Creates an input over buffer[offset .. offset+length-1]; the array is not copied.
     * @param buffer the bytes
     * @param offset first byte of the input
     * @param length byte count
     * @param description description for messages
     */
    public ByteArrayInput(byte[] buffer, int offset, int length, String description) {
        this.buffer = buffer;
        this.offset = offset;
        this.length = length;
        this.description = description;
        this.position = 0;
    }

    /**
     * Returns the array behind the input, including bytes outside its part.
     * @return the array
     */
    public final byte[] getBuffer() {
        return buffer;
    }

    /**
     * Returns a copy of the bytes of the input.
     * @return the copy
     */
    public final byte[] toByteArray() {
        byte[] b = new byte[length];
        System.arraycopy(buffer, offset, b, 0, length);
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) {
        int n = Math.min(len, length - position);
        if (n <= 0) {
            return (len == 0) ? 0 : -1;
        }
        System.arraycopy(buffer, offset + position, b, off, n);
        position += n;
        return n;
    }

    @Override
    public void open() {
        // Always open.
    }

    @Override
    public void seek(long position) {
        if (position < 0 || position > length) {
            throw new IllegalArgumentException("ByteArrayInput : Position " + position + " outside '" + description + "' of length " + length);
        }
        this.position = (int) position;
    }

    @Override
    public long getLength() {
        return length;
    }

    @Override
    public String hasFile() {
        return null;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void close() {
        // Nothing to release.
    }
}
