package com.torvibex.orbitx.i3s;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Decodes the LEPCC (Limited Error Point Cloud Compression) blobs of I3S point cloud layers: the
 * coordinates ("LEPCC     " blobs, .pccxyz), the intensities ("Intensity " blobs, .pccint) and
 * the colors ("ClusterRGB" blobs, .pccrgb). Each blob starts with its 10 byte key, a version and
 * a Fletcher-32 checksum of the rest of the blob; all numbers are little endian.
 * The layout follows Esri's open-source LEPCC library (Apache License 2.0).
 */
final class LEPCC {

    private static final int TOP_HEADER_SIZE = 16;

    private LEPCC() {
    }

    /**
     * Decode the coordinates of a "LEPCC     " blob: points on a grid of cells twice the maximum
     * error, stored row by row as row deltas, points per row, column deltas and cell heights.
     * @param data the blob
     * @return x, y and z of each point, in the order of the attribute buffers
     */
    static double[] decodeXYZ(byte[] data) {
        ByteBuffer b = open(data, "LEPCC     ", 88);
        double[] lower = {b.getDouble(24), b.getDouble(32), b.getDouble(40)};
        double[] upper = {b.getDouble(48), b.getDouble(56), b.getDouble(64)};
        double[] cell = {2 * b.getDouble(72), 2 * b.getDouble(80), 2 * b.getDouble(88)};
        int count = b.getInt(96);

        /* The four value arrays, each cut in sections. */
        int[] position = {TOP_HEADER_SIZE + 88};
        int[] rowDeltas = decodeSections(data, position);
        int[] rowCounts = decodeSections(data, position);
        int[] columnDeltas = decodeSections(data, position);
        int[] heights = decodeSections(data, position);
        if (columnDeltas.length != count || heights.length != count) {
            throw new IllegalArgumentException("LEPCC : Invalid coordinate blob (" + heights.length + " of " + count + " points)");
        }

        /* The points, row after row. */
        double[] xyz = new double[count * 3];
        int n = 0;
        long row = 0;
        for (int i = 0; i < rowDeltas.length; i++) {
            row += rowDeltas[i] & 0xFFFFFFFFL;
            long column = 0;
            for (int j = 0; j < rowCounts[i]; j++, n++) {
                column += columnDeltas[n] & 0xFFFFFFFFL;
                xyz[n * 3] = Math.min(lower[0] + column * cell[0], upper[0]);
                xyz[n * 3 + 1] = Math.min(lower[1] + row * cell[1], upper[1]);
                xyz[n * 3 + 2] = Math.min(lower[2] + (heights[n] & 0xFFFFFFFFL) * cell[2], upper[2]);
            }
        }
        return xyz;
    }

    /**
     * Decode the intensities of an "Intensity " blob: raw bytes or shorts, or bit stuffed values
     * multiplied by a scale factor.
     * @param data the blob
     * @return the intensity of each point
     */
    static int[] decodeIntensity(byte[] data) {
        ByteBuffer b = open(data, "Intensity ", 16);
        int count = b.getInt(24);
        int scale = b.getShort(28) & 0xFFFF;
        int bitsPerValue = b.get(30) & 0xFF;
        int offset = TOP_HEADER_SIZE + 16;
        int[] values = new int[count];
        if (bitsPerValue == 16) {
            for (int i = 0; i < count; i++) values[i] = b.getShort(offset + 2 * i) & 0xFFFF;
        } else if (bitsPerValue == 8) {
            for (int i = 0; i < count; i++) values[i] = (data[offset + i] & 0xFF) * scale;
        } else {
            int[] stuffed = decodeBitStuffed(data, new int[]{offset});
            for (int i = 0; i < count; i++) values[i] = stuffed[i] * scale;
        }
        return values;
    }

    /**
     * Decode the colors of a "ClusterRGB" blob: raw colors, or a color map with one index per
     * point, or one color for all points.
     * @param data the blob
     * @return the packed RGB color of each point
     */
    static int[] decodeRGB(byte[] data) {
        ByteBuffer b = open(data, "ClusterRGB", 16);
        int count = b.getInt(24);
        int mapSize = b.getShort(28) & 0xFFFF;
        int indexMethod = b.get(31) & 0xFF;
        int offset = TOP_HEADER_SIZE + 16;
        int[] colors = new int[count];
        if (mapSize == 0) {
            for (int i = 0; i < count; i++) colors[i] = rgb(data, offset + 3 * i);
            return colors;
        }
        int[] map = new int[mapSize];
        for (int i = 0; i < mapSize; i++) map[i] = rgb(data, offset + 3 * i);
        offset += 3 * mapSize;
        for (int i = 0; i < count; i++) {
            if (indexMethod == 0) colors[i] = map[data[offset + i] & 0xFF];
            else if (indexMethod == 1) colors[i] = map[0];
            else throw new IllegalArgumentException("LEPCC : Unsupported color index compression " + indexMethod);
        }
        return colors;
    }

    private static int rgb(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 16) | ((data[offset + 1] & 0xFF) << 8) | (data[offset + 2] & 0xFF);
    }

    /**
     * Check the key, the size and the checksum of a blob.
     */
    private static ByteBuffer open(byte[] data, String key, int headerSize) {
        if (data.length < TOP_HEADER_SIZE + headerSize || !new String(data, 0, 10, StandardCharsets.US_ASCII).equals(key)) {
            throw new IllegalArgumentException("LEPCC : Not a '" + key.trim() + "' blob");
        }
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        long blobSize = b.getLong(TOP_HEADER_SIZE);
        if (blobSize < TOP_HEADER_SIZE + headerSize || blobSize > data.length) {
            throw new IllegalArgumentException("LEPCC : Invalid size " + blobSize + " of a '" + key.trim() + "' blob of " + data.length + " bytes");
        }
        if (checksum(data, TOP_HEADER_SIZE, (int) blobSize - TOP_HEADER_SIZE) != b.getInt(12)) {
            throw new IllegalArgumentException("LEPCC : Wrong checksum of a '" + key.trim() + "' blob");
        }
        return b;
    }

    /**
     * The Fletcher-32 checksum of the blob: 16 bit words, high byte first.
     */
    static int checksum(byte[] data, int offset, int length) {
        long sum1 = 0xFFFF;
        long sum2 = 0xFFFF;
        int words = length / 2;
        int p = offset;
        while (words > 0) {
            int block = Math.min(words, 359);
            words -= block;
            for (int i = 0; i < block; i++) {
                sum1 += (data[p++] & 0xFF) << 8;
                sum1 += data[p++] & 0xFF;
                sum2 += sum1;
            }
            sum1 = (sum1 & 0xFFFF) + (sum1 >> 16);
            sum2 = (sum2 & 0xFFFF) + (sum2 >> 16);
        }
        if ((length & 1) != 0) {
            sum1 += (data[p] & 0xFF) << 8;
            sum2 += sum1;
        }
        sum1 = (sum1 & 0xFFFF) + (sum1 >> 16);
        sum2 = (sum2 & 0xFFFF) + (sum2 >> 16);
        return (int) ((sum2 << 16) | (sum1 & 0xFFFF));
    }

    /**
     * Decode an array cut in sections: the minimum of each section, then each section as its
     * offsets from that minimum.
     */
    private static int[] decodeSections(byte[] data, int[] position) {
        int[] minimums = decodeBitStuffed(data, position);
        int[][] sections = new int[minimums.length][];
        int total = 0;
        for (int i = 0; i < minimums.length; i++) {
            sections[i] = decodeBitStuffed(data, position);
            total += sections[i].length;
        }
        int[] values = new int[total];
        int n = 0;
        for (int i = 0; i < minimums.length; i++) {
            for (int v : sections[i]) values[n++] = v + minimums[i];
        }
        return values;
    }

    /**
     * Decode a bit stuffed array: a byte with the bits per value (bits 0-4), the look up table
     * flag (bit 5) and the size of the value count (bits 6-7: 4, 2 or 1 bytes), the count, then
     * the values packed from the lowest bit up (with a table, its size, its values and the indexes
     * into it, index 0 being 0).
     */
    static int[] decodeBitStuffed(byte[] data, int[] position) {
        int head = data[position[0]++] & 0xFF;
        int sizeCode = head >> 6;
        int countBytes = (sizeCode == 0) ? 4 : 3 - sizeCode;
        boolean lut = (head & 32) != 0;
        int bits = head & 31;
        long count = 0;
        for (int i = 0; i < countBytes; i++) count |= (long) (data[position[0]++] & 0xFF) << (8 * i);
        if (!lut) {
            return unstuff(data, position, (int) count, bits);
        }
        int tableSize = (data[position[0]++] & 0xFF) - 1;
        int[] table = unstuff(data, position, tableSize, bits);
        int indexBits = 0;
        while ((tableSize >> indexBits) != 0) indexBits++;
        int[] values = unstuff(data, position, (int) count, indexBits);
        for (int i = 0; i < values.length; i++) values[i] = (values[i] == 0) ? 0 : table[values[i] - 1];
        return values;
    }

    private static int[] unstuff(byte[] data, int[] position, int count, int bits) {
        int[] values = new int[count];
        if (bits == 0) return values;
        int start = position[0];
        int end = start + (int) (((long) count * bits + 7) >> 3);
        long mask = (1L << bits) - 1;
        for (int i = 0; i < count; i++) {
            long bit = (long) i * bits;
            int p = start + (int) (bit >> 3);
            long word = 0;
            for (int k = 0; k < 5 && p + k < end; k++) word |= (long) (data[p + k] & 0xFF) << (8 * k);
            values[i] = (int) ((word >>> (bit & 7)) & mask);
        }
        position[0] = end;
        return values;
    }
}
