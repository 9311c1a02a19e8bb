package com.torvibex.tool.mapcompression;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * LZW compressing output stream for GIF or TIFF image data. Each written value is one symbol of
 * the initial code size. GIF codes are packed least significant bit first; TIFF codes are packed
 * most significant bit first and grow one code earlier ("early change"). The stream starts with
 * a clear code and {@link #close()} ends it with the end-of-information code.
 */
public final class CompressorStream extends OutputStream {

    /** Target stream. */
    private final OutputStream out;

    /** Number of bits of a symbol. */
    private final int initialCodeSize;

    /** Largest code size in bits. */
    private final int maxCodeSize;

    /** True for TIFF conventions, false for GIF. */
    private final boolean tiff;

    /** Clear code. */
    private final int clearCode;

    /** End-of-information code. */
    private final int endCode;

    /** Current code size in bits. */
    private int codeSize;

    /** Next free code. */
    private int nextCode;

    /** Code of the string matched so far, or -1. */
    private int prefix = -1;

    /** Hash table keys ((prefix << 8) | symbol), -1 when empty. */
    private final int[] keys;

    /** Hash table codes. */
    private final int[] codes;

    /** Bits not yet written. */
    private long bitBuffer;

    /** Number of bits in the bit buffer. */
    private int bitCount;

    /** True once closed. */
    private boolean closed;

    /**
     * Constructor; writes the initial clear code.
     * @param out Target stream; it is not closed by this stream.
     * @param initialCodeSize Number of bits of a symbol (GIF minimum code size, 8 for TIFF).
     * @param maxCodeSize Largest code size in bits, 12 for GIF and TIFF.
     * @param tiff True for TIFF conventions, false for GIF.
     * @throws IOException When writing fails.
     */
    public CompressorStream(OutputStream out, int initialCodeSize, int maxCodeSize, boolean tiff) throws IOException {
        this.out = out;
        this.initialCodeSize = initialCodeSize;
        this.maxCodeSize = maxCodeSize;
        this.tiff = tiff;
        this.clearCode = 1 << initialCodeSize;
        this.endCode = clearCode + 1;
        int tableSize = Integer.highestOneBit((1 << maxCodeSize) * 2 - 1) * 2;
        this.keys = new int[tableSize];
        this.codes = new int[tableSize];
        resetTable();
        writeCode(clearCode);
    }

    /**
     * Writes one symbol.
     * @param symbol Symbol value, only its lowest initial-code-size bits are used.
     * @throws IOException When writing fails.
     */
    @Override
    public void write(int symbol) throws IOException {
        if (closed) {
            throw new IOException("CompressorStream : Stream is closed");
        }
        int s = symbol & (clearCode - 1);
        if (prefix < 0) {
            prefix = s;
            return;
        }
        int key = (prefix << 8) | s;
        int slot = find(key);
        if (keys[slot] == key) {
            prefix = codes[slot];
            return;
        }
        writeCode(prefix);
        int limit = tiff ? (1 << maxCodeSize) - 1 : (1 << maxCodeSize);
        if (nextCode < limit) {
            keys[slot] = key;
            codes[slot] = nextCode++;
            growCodeSize(nextCode);
        } else {
            // The table is full: start a new one.
            writeCode(clearCode);
            resetTable();
        }
        prefix = s;
    }

    /**
     * Flushes the target stream; pending bits of an unfinished byte stay until close.
     * @throws IOException When flushing fails.
     */
    @Override
    public void flush() throws IOException {
        out.flush();
    }

    /**
     * Writes the last code, the end-of-information code and the last partial byte. The target
     * stream is left open.
     * @throws IOException When writing fails.
     */
    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
        if (prefix >= 0) {
            writeCode(prefix);
            // The decoder adds a table entry for this code as well, which may grow the code size.
            growCodeSize(nextCode + 1);
        }
        writeCode(endCode);
        if (bitCount > 0) {
            if (tiff) {
                out.write((int) (bitBuffer << (8 - bitCount)) & 0xFF);
            } else {
                out.write((int) bitBuffer & 0xFF);
            }
            bitBuffer = 0;
            bitCount = 0;
        }
        out.flush();
    }

    /**
     * Increases the code size once the decoder's table reaches the next power of two.
     */
    private void growCodeSize(int next) {
        int threshold = tiff ? (1 << codeSize) : (1 << codeSize) + 1;
        if (next >= threshold && codeSize < maxCodeSize) {
            codeSize++;
        }
    }

    /**
     * Empties the string table.
     */
    private void resetTable() {
        Arrays.fill(keys, -1);
        codeSize = initialCodeSize + 1;
        nextCode = clearCode + 2;
    }

    /**
     * Returns the slot of a key, or the empty slot where it belongs.
     */
    private int find(int key) {
        int mask = keys.length - 1;
        int slot = (key * 0x9E3779B1 >>> 8) & mask;
        while (keys[slot] != -1 && keys[slot] != key) {
            slot = (slot + 1) & mask;
        }
        return slot;
    }

    /**
     * Packs one code into the output.
     */
    private void writeCode(int code) throws IOException {
        if (tiff) {
            bitBuffer = (bitBuffer << codeSize) | code;
            bitCount += codeSize;
            while (bitCount >= 8) {
                out.write((int) (bitBuffer >>> (bitCount - 8)) & 0xFF);
                bitCount -= 8;
            }
            bitBuffer &= (1L << bitCount) - 1;
        } else {
            bitBuffer |= ((long) code) << bitCount;
            bitCount += codeSize;
            while (bitCount >= 8) {
                out.write((int) bitBuffer & 0xFF);
                bitBuffer >>>= 8;
                bitCount -= 8;
            }
        }
    }
}
