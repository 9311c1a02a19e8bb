package com.torvibex.tool.itemio;

import java.io.IOException;
import java.io.InputStream;

/**
 * ItemInput reading from an InputStream.
 */
public class InputStreamWrapper extends ItemInput {
    private final InputStream in;
    private final String description;

    /**
     * Wraps a stream.
     * @param in the stream; closing the input closes it
     * @param description description for messages
     */
    public InputStreamWrapper(InputStream in, String description) {
        this.in = in;
        this.description = description;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return in.read(b, off, len);
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
