package com.torvibex.tool;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * ZLIB (deflate) compression of byte buffers.
 */
public final class Compressions {

    /**
     * Constructor.
     */
    private Compressions() {
    }

    /**
     * Compresses a buffer range with deflate.
     * @param data Source buffer.
     * @param offset Offset of the first byte.
     * @param length Number of bytes.
     * @param nowrap True for raw deflate data without the ZLIB header and checksum.
     * @param best True for the best compression, false for the fastest.
     * @return The compressed bytes.
     */
    public static byte[] encodeZLIB(byte[] data, int offset, int length, boolean nowrap, boolean best) {
        Deflater deflater = new Deflater(best ? Deflater.BEST_COMPRESSION : Deflater.BEST_SPEED, nowrap);
        try {
            deflater.setInput(data, offset, length);
            deflater.finish();
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(64, length / 2));
            byte[] chunk = new byte[8192];
            while (!deflater.finished()) {
                int n = deflater.deflate(chunk);
                out.write(chunk, 0, n);
            }
            return out.toByteArray();
        } finally {
            deflater.end();
        }
    }

    /**
     * Decompresses ZLIB data (deflate data with the ZLIB header).
     * @param data Source buffer.
     * @param offset Offset of the first byte.
     * @param length Number of bytes.
     * @return The decompressed bytes.
     * @throws DataFormatException When the data is not valid ZLIB data or is truncated.
     */
    public static byte[] decodeZLIB(byte[] data, int offset, int length) throws DataFormatException {
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(data, offset, length);
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(64, length * 4));
            byte[] chunk = new byte[8192];
            while (!inflater.finished()) {
                int n = inflater.inflate(chunk);
                if (n == 0 && !inflater.finished() && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new DataFormatException("Compressions : Truncated ZLIB data");
                }
                out.write(chunk, 0, n);
            }
            return out.toByteArray();
        } finally {
            inflater.end();
        }
    }
}
