package com.torvibex.toolx.image.ext.idrisi;

/**
 * The color table of 8-bit color composites (RGB8): each index holds 3 bits of red, 3 bits of
 * green and 2 bits of blue, from the highest bit down.
 */
public final class ColorTableStore {

    private static final int[] TABLE = createTable();

    private ColorTableStore() {
    }

    private static int[] createTable() {
        int[] table = new int[256];
        for (int i = 0; i < 256; i++) {
            int r = ((i >> 5) & 7) * 255 / 7;
            int g = ((i >> 2) & 7) * 255 / 7;
            int b = (i & 3) * 255 / 3;
            table[i] = 0xFF000000 | (r << 16) | (g << 8) | b;
        }
        return table;
    }

    /**
     * @return a copy of the color table, 256 ARGB colors.
     */
    public static int[] getColorTable() {
        return TABLE.clone();
    }
}
