package com.torvibex.tool.itemio;

import java.io.IOException;
import java.io.OutputStream;

/**
 * ItemOutput writing to an OutputStream and counting the position.
 */
public class OutputStreamWrapper extends ItemOutput {
    private final OutputStream out;
    private final String description;
    private long position;

    /**
     * Wraps a stream whose first byte is at position 0.
     * @param out the stream
     * @param description description for messages
     */
    public OutputStreamWrapper(OutputStream out, String description) {
        this(out, description, 0L);
    }

    /**
     * Wraps a stream whose first byte lands at the given position, for instance when the bytes
     * patch a file from that offset.
     * @param out the stream
     * @param description description for messages
     * @param startPosition position of the first byte written
     */
    public OutputStreamWrapper(OutputStream out, String description, long startPosition) {
        this.out = out;
        this.description = description;
        this.position = startPosition;
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
        position++;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        position += len;
    }

    @Override
    public long getOutputPosition() {
        return position;
    }

    @Override
    public String toString() {
        return "[OutputStreamWrapper:'" + description + "',position=" + position + "]";
    }
}
