package com.torvibex.tool.itemio;

import java.io.IOException;

/**
 * Sequential destination of bytes that knows its output position. Multi-byte values are written
 * in big-endian order.
 */
public abstract class ItemOutput {
    /**
     * Writes the low 8 bits of a value.
     * @param b the byte
     * @throws IOException on a write error
     */
    public abstract void write(int b) throws IOException;

    /**
     * Returns the position of the next byte written.
     * @return the output position
     */
    public abstract long getOutputPosition();

    /**
     * Writes bytes.
     * @param b source
     * @param off first source index
     * @param len byte count
     * @throws IOException on a write error
     */
    public void write(byte[] b, int off, int len) throws IOException {
        for (int i = 0; i < len; i++) {
            write(b[off + i]);
        }
    }

    /**
     * Writes an int as 4 bytes.
     * @param v the value
     * @throws IOException on a write error
     */
    public void writeInt(int v) throws IOException {
        write(v >>> 24);
        write(v >>> 16);
        write(v >>> 8);
        write(v);
    }

    /**
     * Writes a long as 8 bytes.
     * @param v the value
     * @throws IOException on a write error
     */
    public void writeLong(long v) throws IOException {
        writeInt((int) (v >>> 32));
        writeInt((int) v);
    }

    /**
     * Writes a double as the 8 bytes of its IEEE 754 bits.
     * @param v the value
     * @throws IOException on a write error
     */
    public void writeDouble(double v) throws IOException {
        writeLong(Double.doubleToLongBits(v));
    }
}
