package com.torvibex.tool.buffer;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Keeps released int arrays for reuse, so large work buffers are not allocated again and again.
 */
public final class IntBufferCache {

    /** Released arrays. */
    private final ArrayList<int[]> arrays = new ArrayList<int[]>();

    /** Maximum number of arrays kept. */
    private final int maxCount;

    /**
     * Constructor.
     * @param maxCount Maximum number of released arrays kept.
     */
    public IntBufferCache(int maxCount) {
        this.maxCount = maxCount;
    }

    /**
     * Returns a zero filled array of at least the requested length, reusing a released array
     * when one is large enough.
     * @param length Requested length.
     * @return The array.
     */
    public int[] request(int length) {
        synchronized (arrays) {
            for (int i = 0; i < arrays.size(); i++) {
                int[] array = arrays.get(i);
                if (array.length >= length) {
                    arrays.remove(i);
                    Arrays.fill(array, 0);
                    return array;
                }
            }
        }
        return new int[length];
    }

    /**
     * Gives an array back for reuse; it is dropped when the cache is full.
     * @param array The array, no longer used by the caller.
     */
    public void release(int[] array) {
        if (array == null) {
            return;
        }
        synchronized (arrays) {
            if (arrays.size() < maxCount) {
                arrays.add(array);
            }
        }
    }
}
