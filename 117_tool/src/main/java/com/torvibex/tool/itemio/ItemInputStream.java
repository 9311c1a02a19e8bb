package com.torvibex.tool.itemio;

import java.io.IOException;
import java.io.InputStream;

/**
 * InputStream reading from an ItemInput.
 */
public class ItemInputStream extends InputStream {
    private final ItemInput input;

    /**
     * Wraps an input.
     * @param input the input; closing the stream closes it
     */
    public ItemInputStream(ItemInput input) {
        this.input = input;
    }

    @Override
    public int read() throws IOException {
        return input.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        return input.read(b, off, len);
    }

    @Override
    public void close() throws IOException {
        input.close();
    }
}
