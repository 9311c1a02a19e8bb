package com.torvibex.tool.image.util.colormap;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * The colors of an image with few colors, most frequent first, for writing it with a palette.
 */
public final class CountedColorMap {

    private final ColorInfo[] colors;
    private final Map<ColorInfo[], Map<Integer, Integer>> lookups = new IdentityHashMap<ColorInfo[], Map<Integer, Integer>>();

    private CountedColorMap(ColorInfo[] colors) {
        this.colors = colors;
    }

    /**
     * Counts the colors of pixels.
     * @param argb the pixels.
     * @param width the width.
     * @param height the height.
     * @param maxColors the largest number of colors wanted.
     * @return the color map, or null when the pixels have more colors than that.
     */
    public static CountedColorMap create(int[] argb, int width, int height, int maxColors) {
        Map<Integer, int[]> counts = new HashMap<Integer, int[]>();
        for (int i = 0, n = width * height; i < n; i++) {
            int[] c = counts.get(argb[i]);
            if (c == null) {
                if (counts.size() >= maxColors) return null;
                counts.put(argb[i], new int[] {1});
            }
            else c[0]++;
        }
        ColorInfo[] colors = new ColorInfo[counts.size()];
        int i = 0;
        for (Map.Entry<Integer, int[]> e : counts.entrySet()) colors[i++] = new ColorInfo(e.getKey(), e.getValue()[0]);
        Arrays.sort(colors, new Comparator<ColorInfo>() {
            @Override
            public int compare(ColorInfo a, ColorInfo b) {
                return Integer.compare(b.getCount(), a.getCount());
            }
        });
        return new CountedColorMap(colors);
    }

    /**
     * @return the colors, most frequent first.
     */
    public ColorInfo[] getColors() {
        return colors.clone();
    }

    /**
     * @param argb a color.
     * @param map a palette, such as one from {@link #getColors()}.
     * @return the index of the color in the palette, or -1 when it is not there.
     */
    public synchronized int indexOf(int argb, ColorInfo[] map) {
        Map<Integer, Integer> lookup = lookups.get(map);
        if (lookup == null) {
            lookup = new HashMap<Integer, Integer>();
            for (int i = map.length - 1; i >= 0; i--) lookup.put(map[i].getColor(), i);
            lookups.put(map, lookup);
        }
        Integer index = lookup.get(argb);
        return (index != null) ? index : -1;
    }
}
