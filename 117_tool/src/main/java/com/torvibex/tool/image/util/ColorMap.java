package com.torvibex.tool.image.util;

import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.images.ImageARGB32;
import com.torvibex.tool.image.images.RawIntARGBImage;
import com.torvibex.tool.progress.ProgressMonitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Color maps (palettes) of ARGB colors for indexed images.
 */
public final class ColorMap {

    private ColorMap() {
    }

    /**
     * Finds a color in a map: the entry equal to it, else the nearest entry in red, green and
     * blue.
     * @param argb the color.
     * @param map the map.
     * @param count the number of entries used.
     * @return the index of the entry.
     */
    public static int indexOf(int argb, int[] map, int count) {
        int best = 0;
        long bestDistance = Long.MAX_VALUE;
        for (int i = 0; i < count; i++) {
            int c = map[i];
            if (c == argb) return i;
            long dr = ((c >> 16) & 0xFF) - ((argb >> 16) & 0xFF);
            long dg = ((c >> 8) & 0xFF) - ((argb >> 8) & 0xFF);
            long db = (c & 0xFF) - (argb & 0xFF);
            long da = ((c >>> 24) & 0xFF) - ((argb >>> 24) & 0xFF);
            long d = dr * dr + dg * dg + db * db + da * da;
            if (d < bestDistance) {
                bestDistance = d;
                best = i;
            }
        }
        return best;
    }

    /**
     * Makes the pixels of a transparent color fully transparent. A transparent color whose alpha
     * is 0 stands for no transparent color.
     * @param argb the pixels.
     * @param width the width.
     * @param height the height.
     * @param transparentColor the ARGB transparent color.
     */
    public static void setTransparentPixel(int[] argb, int width, int height, int transparentColor) {
        if ((transparentColor >>> 24) == 0) return;
        int rgb = transparentColor & 0xFFFFFF;
        for (int i = 0, n = width * height; i < n; i++)
            if ((argb[i] & 0xFFFFFF) == rgb) argb[i] = 0;
    }

    /**
     * @param image an image.
     * @return true when the image has more than 256 different colors.
     * @throws Exception if reading fails.
     */
    public static boolean isTrueColor(StandardImage image) throws Exception {
        RawIntARGBImage argb = ImageARGB32.create(image);
        int w = image.getWidth();
        int[] row = new int[w];
        Set<Integer> colors = new HashSet<Integer>();
        for (int y = 0; y < image.getHeight(); y++) {
            argb.grabIntARGB(0, y, w, 1, row);
            for (int c : row) {
                colors.add(c);
                if (colors.size() > 256) return true;
            }
        }
        return false;
    }

    /**
     * Makes the color map of a rectangle of an image, with opaque colors. When the rectangle
     * has more colors than fit, the map holds either the most frequent colors after reducing them
     * to 5 bits per component (reduce true) or the first colors found.
     * @param image the image.
     * @param x the left column.
     * @param y the top row.
     * @param width the rectangle width.
     * @param height the rectangle height.
     * @param map receives the colors.
     * @param maxColors the number of entries the map may hold.
     * @param reduce true to reduce the colors when they do not fit.
     * @param monitor the progress monitor, or null.
     * @return the number of entries used.
     * @throws Exception if reading fails.
     */
    public static int makeColorMap(StandardImage image, int x, int y, int width, int height, int[] map,
            int maxColors, boolean reduce, ProgressMonitor monitor) throws Exception {
        RawIntARGBImage argb = ImageARGB32.create(image);
        int[] row = new int[width];
        Map<Integer, int[]> colors = new LinkedHashMap<Integer, int[]>();
        Map<Integer, long[]> reduced = new LinkedHashMap<Integer, long[]>();
        if (monitor != null) monitor.newTask("Color map", 0, height);
        for (int j = 0; j < height; j++) {
            if (monitor != null) monitor.position(j);
            argb.grabIntARGB(x, y + j, width, 1, row);
            for (int c : row) {
                c |= 0xFF000000;
                int[] n = colors.get(c);
                if (n == null) colors.put(c, new int[] {1});
                else n[0]++;
                int key = ((c >> 9) & 0x7C00) | ((c >> 6) & 0x03E0) | ((c >> 3) & 0x001F);
                long[] sum = reduced.get(key);
                if (sum == null) reduced.put(key, sum = new long[4]);
                sum[0]++;
                sum[1] += (c >> 16) & 0xFF;
                sum[2] += (c >> 8) & 0xFF;
                sum[3] += c & 0xFF;
            }
        }
        if (monitor != null) monitor.finishTask();
        int count = 0;
        if (colors.size() <= maxColors || !reduce) {
            for (int c : colors.keySet()) {
                if (count >= maxColors) break;
                map[count++] = c;
            }
            return count;
        }
        List<long[]> bins = new ArrayList<long[]>(reduced.values());
        Collections.sort(bins, new Comparator<long[]>() {
            @Override
            public int compare(long[] a, long[] b) {
                return Long.compare(b[0], a[0]);
            }
        });
        for (long[] bin : bins) {
            if (count >= maxColors) break;
            map[count++] = 0xFF000000 | (int)(bin[1] / bin[0]) << 16 | (int)(bin[2] / bin[0]) << 8 | (int)(bin[3] / bin[0]);
        }
        return count;
    }
}
