package com.torvibex.tool.itemio;

/**
 * Output into a byte array that grows as needed. The position can be moved back to overwrite
 * bytes written earlier.
 */
public class ByteArrayOutput extends ItemOutput {
    private byte[] buffer;
    private final String description;
    private int position;

    /**
     * Creates an output that starts writing at index 0 of the given array.
     * @param buffer initial array, replaced by a larger copy when full
     * @param description description for messages
     */
    public ByteArrayOutput(byte[] buffer, String description) {
        this.buffer = buffer;
        this.description = description;
        this.position = 0;
    }

    /**
     * Returns the current array; only the bytes before the highest position written are data.
     * @return the array
     */
    public final byte[] getBuffer() {
        return buffer;
    }

    /**
     * Returns the write position.
     * @return the position
     */
    public final int getPosition() {
        return position;
    }

    /**
     * Moves the write position.
     * @param position the new position
     */
    public final void setPosition(int position) {
        if (position < 0) {
            throw new IllegalArgumentException("ByteArrayOutput : Negative position " + position + " in '" + description + "'");
        }
        ensureCapacity(position);
        this.position = position;
    }

    @Override
    public void write(int b) {
        ensureCapacity(position + 1);
        buffer[position++] = (byte) b;
    }

    @Override
    public void write(byte[] b, int off, int len) {
        ensureCapacity(position + len);
        System.arraycopy(b, off, buffer, position, len);
        position += len;
    }

    @Override
    public long getOutputPosition() {
        return position;
    }

    /* Grow to at least size bytes, doubling. */
    private void ensureCapacity(int size) {
        if (size > buffer.length) {
            byte[] b = new byte[Math.max(size, Math.max(16, buffer.length * 2))];
            System.arraycopy(buffer, 0, b, 0, buffer.length);
            buffer = b;
        }
    }
}
