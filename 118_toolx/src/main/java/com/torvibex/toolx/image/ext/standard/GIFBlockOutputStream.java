package com.torvibex.toolx.image.ext.standard;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Cuts GIF image data into data sub-blocks: each block is a count byte (1..255) followed by that
 * many bytes. Closing writes the remaining bytes and the block terminator (a zero count) and
 * leaves the target stream open.
 */
final class GIFBlockOutputStream extends OutputStream {

    private final OutputStream out;
    private final byte[] block = new byte[255];
    private int count;
    private boolean closed;

    /**
     * @param out the stream receiving the sub-blocks.
     */
    GIFBlockOutputStream(OutputStream out) {
        this.out = out;
    }

    @Override
    public void write(int b) throws IOException {
        if (closed) throw new IOException("GIFBlockOutputStream : Stream is closed");
        block[count++] = (byte)b;
        if (count == block.length) writeBlock();
    }

    /* Writes the pending bytes as one sub-block. */
    private void writeBlock() throws IOException {
        if (count == 0) return;
        out.write(count);
        out.write(block, 0, count);
        count = 0;
    }

    /**
     * Writes the pending bytes as a sub-block and flushes the target stream.
     */
    @Override
    public void flush() throws IOException {
        if (!closed) writeBlock();
        out.flush();
    }

    /**
     * Writes the pending bytes and the block terminator, once.
     */
    @Override
    public void close() throws IOException {
        if (closed) return;
        writeBlock();
        out.write(0);
        out.flush();
        closed = true;
    }
}
