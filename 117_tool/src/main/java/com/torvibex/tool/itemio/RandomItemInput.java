package com.torvibex.tool.itemio;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input with random access: it can be opened, positioned and read in parts.
 */
public abstract class RandomItemInput extends ItemInput {
    /**
     * Opens the input; opening an open input does nothing.
     * @throws IOException when the input cannot be opened
     */
    public abstract void open() throws IOException;

    /**
     * Moves the read position.
     * @param position the new position from the start
     * @throws IOException on a positioning error
     */
    public abstract void seek(long position) throws IOException;

    /**
     * Returns the length of the input in bytes.
     * @return the length
     * @throws IOException when the length cannot be determined
     */
    public abstract long getLength() throws IOException;

    /**
     * Returns the path of the file behind the input.
     * @return the path, or null when the input is not a file
     */
    public abstract String hasFile();

    /**
     * Reads a part of the input into memory; the read position is left after the part.
     * @param offset first byte
     * @param size byte count
     * @param description description of the part
     * @return the part
     * @throws IOException on a read error
     */
    public ByteArrayInput readPart(long offset, int size, String description) throws IOException {
        byte[] b = new byte[size];
        seek(offset);
        readBytes(b, 0, size);
        return new ByteArrayInput(b, 0, size, getDescription() + ":" + description);
    }

    /**
     * Returns a stream that reads on from the current position.
     * @return the stream; closing it closes this input
     */
    public InputStream getInputStream() {
        return new ItemInputStream(this);
    }
}
