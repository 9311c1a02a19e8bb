package com.torvibex.tool.collection;

import java.util.HashMap;
import java.util.Map;

/**
 * Map from int keys to values.
 * @param <V> Value type.
 */
public class IntegerMap<V> {

    /** The entries. */
    private final HashMap<Integer, V> map = new HashMap<Integer, V>();

    /**
     * Returns the value of a key.
     * @param key The key.
     * @return The value, or null when the key is not set.
     */
    public V get(int key) {
        return map.get(key);
    }

    /**
     * Sets the value of a key, replacing an earlier value.
     * @param key The key.
     * @param value The value.
     */
    public void set(int key, V value) {
        map.put(key, value);
    }

    /**
     * Returns the keys, in ascending order.
     * @return A new array with the keys.
     */
    public int[] getKeys() {
        int[] keys = new int[map.size()];
        int i = 0;
        for (Map.Entry<Integer, V> entry : map.entrySet()) {
            keys[i++] = entry.getKey();
        }
        java.util.Arrays.sort(keys);
        return keys;
    }

    /**
     * Removes all entries.
     */
    public void clear() {
        map.clear();
    }
}
