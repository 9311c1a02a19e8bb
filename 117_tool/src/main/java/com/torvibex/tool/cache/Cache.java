package com.torvibex.tool.cache;

import java.util.Map;
import java.util.TreeMap;

/**
 * Cache of values by key with a maximum number of entries. A missing value is created by the
 * factory; when the cache is full, the least recently used entry is dropped. Keys must be
 * mutually comparable, as in a TreeMap.
 * @param <K> Key type.
 * @param <V> Value type.
 */
public final class Cache<K, V> {

    /**
     * Creates the values of a cache.
     * @param <K> Key type.
     * @param <V> Value type.
     */
    public interface Factory<K, V> {

        /**
         * Creates the value of a key.
         * @param key The key.
         * @return The value, or null when there is none (null is not cached).
         * @throws Exception When the value can not be created.
         */
        V createValue(K key) throws Exception;

        /**
         * Releases a value that the cache dropped to make room.
         * @param key The key of the value.
         * @param value The dropped value.
         */
        void closeItem(K key, V value);
    }

    /**
     * A cached value with its last use.
     */
    private static final class Entry<V> {
        final V value;
        long lastUse;

        Entry(V value, long lastUse) {
            this.value = value;
            this.lastUse = lastUse;
        }
    }

    /** The value factory. */
    private final Factory<K, V> factory;

    /** Maximum number of entries. */
    private final int maxSize;

    /** The entries; also the lock of the cache. */
    private final TreeMap<K, Entry<V>> entries = new TreeMap<K, Entry<V>>();

    /** Use counter giving the order of use. */
    private long useCounter;

    /**
     * Constructor.
     * @param factory Creates missing values.
     * @param maxSize Maximum number of entries (at least 1).
     */
    public Cache(Factory<K, V> factory, int maxSize) {
        this.factory = factory;
        this.maxSize = Math.max(1, maxSize);
    }

    /**
     * Returns the value of a key, creating it with the factory when it is not cached. The
     * factory runs outside the cache lock, so two threads may create the same value at once.
     * @param key The key.
     * @return The value, or null when the factory has none.
     * @throws Exception When the factory fails.
     */
    public V get(K key) throws Exception {
        synchronized (entries) {
            Entry<V> entry = entries.get(key);
            if (entry != null) {
                entry.lastUse = ++useCounter;
                return entry.value;
            }
        }
        V value = factory.createValue(key);
        if (value != null) {
            Map<K, V> dropped = new TreeMap<K, V>();
            synchronized (entries) {
                entries.put(key, new Entry<V>(value, ++useCounter));
                while (entries.size() > maxSize) {
                    removeLeastRecentlyUsed(dropped);
                }
            }
            /* The dropped values are released outside the lock. */
            for (Map.Entry<K, V> e : dropped.entrySet()) {
                factory.closeItem(e.getKey(), e.getValue());
            }
        }
        return value;
    }

    /**
     * Lists the cached keys in key order.
     * @param type Array of the key type, filled when large enough.
     * @return The keys.
     */
    public K[] listKeys(K[] type) {
        synchronized (entries) {
            return entries.keySet().toArray(type);
        }
    }

    /**
     * Removes the entry that was used longest ago; called with the lock held.
     * @param dropped Receives the removed key and value.
     */
    private void removeLeastRecentlyUsed(Map<K, V> dropped) {
        K oldest = null;
        long oldestUse = Long.MAX_VALUE;
        for (Map.Entry<K, Entry<V>> e : entries.entrySet()) {
            if (e.getValue().lastUse < oldestUse) {
                oldestUse = e.getValue().lastUse;
                oldest = e.getKey();
            }
        }
        dropped.put(oldest, entries.remove(oldest).value);
    }
}
