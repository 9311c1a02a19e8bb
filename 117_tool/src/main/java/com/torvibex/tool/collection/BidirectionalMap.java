/*
 * Keeps a forward map and a reverse map in step, so a pair can be looked up or removed from either
 * side.
 */
package com.torvibex.tool.collection;

import java.util.HashMap;

public class BidirectionalMap<K, V> {
    private HashMap<K, V> forwardMap = new HashMap<>();
    private HashMap<V, K> reverseMap = new HashMap<>();

    /**
     * The two-argument remove drops the replaced value's reverse entry only if that entry still
     * points back to this key.
     */
    public void put(K key, V value) {
        V oldValue = forwardMap.put(key, value);
        reverseMap.remove(oldValue, key);
        reverseMap.put(value, key);
    }

    public V removeByKey(K key) {
		V value = forwardMap.remove(key);
		reverseMap.remove(value);
		return value;
    }

    public K removeByValue(V value) {
		K key = reverseMap.remove(value);
		forwardMap.remove(key);
		return key;
    }

    public boolean containsKey(K key) {
        return forwardMap.containsKey(key);
    }

    public boolean containsValue(V value) {
        return reverseMap.containsKey(value);
    }

    public K getKey(V value) {
        return reverseMap.get(value);
    }

    public V get(K key) {
        return forwardMap.get(key);
    }
}
