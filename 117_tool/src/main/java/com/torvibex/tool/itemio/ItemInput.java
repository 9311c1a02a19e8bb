package com.torvibex.tool.itemio;

import java.io.EOFException;
import java.io.IOException;

/**
 * Sequential source of bytes with a description for messages.
 */
public abstract class ItemInput {
    /**
     * Reads up to len bytes.
     * @param b destination
     * @param off first destination index
     * @param len maximum byte count
     * @return the number of bytes read, or -1 at the end of the input
     * @throws IOException on a read error
     */
    public abstract int read(byte[] b, int off, int len) throws IOException;

    /**
     * Returns a description of the input, such as its file name.
     * @return the description
     */
    public abstract String getDescription();

    /**
     * Releases the input.
     * @throws IOException on a close error
     */
    public abstract void close() throws IOException;

    /**
     * Reads one byte.
     * @return the byte as 0..255, or -1 at the end of the input
     * @throws IOException on a read error
     */
    public int read() throws IOException {
        byte[] b = new byte[1];
        return (read(b, 0, 1) <= 0) ? -1 : (b[0] & 255);
    }

    /**
     * Reads exactly len bytes.
     * @param b destination
     * @param off first destination index
     * @param len byte count
     * @throws IOException on a read error, or EOFException when the input ends first
     */
    public void readBytes(byte[] b, int off, int len) throws IOException {
        int done = 0;
        while (done < len) {
            int n = read(b, off + done, len - done);
            if (n < 0) {
                throw new EOFException("ItemInput : End of '" + getDescription() + "' after " + done + " of " + len + " bytes");
            }
            done += n;
        }
    }
}
