package com.torvibex.tool;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream utilities.
 */
public final class Streams {

    /**
     * Constructor.
     */
    private Streams() {
    }

    /**
     * Reads exactly the requested number of bytes.
     * @param input Stream to read.
     * @param buffer Target buffer.
     * @param offset Offset in the buffer.
     * @param length Number of bytes to read.
     * @throws IOException When reading fails or the stream ends before all bytes are read.
     */
    public static void readFully(InputStream input, byte[] buffer, int offset, int length) throws IOException {
        int done = 0;
        while (done < length) {
            int n = input.read(buffer, offset + done, length - done);
            if (n < 0) {
                throw new EOFException("Streams : End of stream after " + done + " of " + length + " bytes");
            }
            done += n;
        }
    }

    /**
     * Skips exactly the requested number of bytes.
     * @param input Stream to skip in.
     * @param length Number of bytes to skip.
     * @throws IOException When reading fails or the stream ends before all bytes are skipped.
     */
    public static void skipFully(InputStream input, long length) throws IOException {
        long left = length;
        while (left > 0) {
            long n = input.skip(left);
            if (n <= 0) {
                // skip may return 0 before the end; a read tells the end apart.
                if (input.read() < 0) {
                    throw new EOFException("Streams : End of stream while skipping " + length + " bytes");
                }
                n = 1;
            }
            left -= n;
        }
    }
}
