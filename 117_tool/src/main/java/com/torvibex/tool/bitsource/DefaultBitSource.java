package com.torvibex.tool.bitsource;

/**
 * Reads values of a fixed number of bits from a byte array, most significant bit first. Bits
 * past the end of the array read as zero.
 */
public final class DefaultBitSource {

    /** Source bytes. */
    private final byte[] data;

    /** Number of bits per value. */
    private int size;

    /** Position of the next bit, counted from the first bit of the array. */
    private long position;

    /**
     * Constructor.
     * @param data Source bytes.
     * @param size Number of bits per value (1 to 32).
     * @param bitOffset Position of the first bit to read.
     */
    public DefaultBitSource(byte[] data, int size, long bitOffset) {
        this.data = data;
        this.size = size;
        this.position = bitOffset;
    }

    /**
     * Changes the number of bits per value.
     * @param size Number of bits per value (1 to 32).
     */
    public void setSize(int size) {
        this.size = size;
    }

    /**
     * Reads the next value.
     * @return The value of the next size bits.
     */
    public int next() {
        int value = 0;
        int left = size;
        while (left > 0) {
            int byteIndex = (int) (position >>> 3);
            int bitInByte = (int) (position & 7);
            int available = 8 - bitInByte;
            int take = Math.min(available, left);
            int b = (byteIndex < data.length) ? (data[byteIndex] & 0xFF) : 0;
            int bits = (b >>> (available - take)) & ((1 << take) - 1);
            value = (value << take) | bits;
            left -= take;
            position += take;
        }
        return value;
    }
}
