package com.torvibex.tool;

/**
 * Bit level utilities on byte buffers.
 */
public final class Bits {

    /** Every byte value with its bit order reversed. */
    private static final byte[] REVERSED = new byte[256];

    static {
        for (int i = 0; i < 256; i++) {
            REVERSED[i] = (byte) (Integer.reverse(i) >>> 24);
        }
    }

    /**
     * Constructor.
     */
    private Bits() {
    }

    /**
     * Reverses the bit order inside each byte of a buffer range, so the lowest bit becomes the
     * highest (for example 0x01 becomes 0x80).
     * @param buffer Buffer changed in place.
     * @param offset First byte to change.
     * @param length Number of bytes to change.
     */
    public static void reverseBits(byte[] buffer, int offset, int length) {
        for (int i = offset, end = offset + length; i < end; i++) {
            buffer[i] = REVERSED[buffer[i] & 0xFF];
        }
    }
}
