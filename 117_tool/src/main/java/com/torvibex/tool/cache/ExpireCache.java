package com.torvibex.tool.cache;

import com.torvibex.tool.Times;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * This class is used to cache a map with timed access. It allows the cache to expire
 * lines based on the creation time or the last access time.
 * To use this class, you should call the set() and get() methods as needed to cache data.
 * To keep the cache properly cleaned up, it is a good idea to periodically call kick(),
 * which performs cleanup.
 */
public final class ExpireCache<K, V> {
    /**
     * All access to lines is synchronized on the map itself, which serves as the cache lock.
     */
    private double expireTime;
    /**
     * Starting at 0.0 means the first scan runs unless the current time is below 1.0.
     */
    private double lastExpireCheck = 0.0;
    private boolean expireByCreation;
    /**
     * TreeMap keeps keys sorted, so keys must be mutually comparable and listKeys reports them in
     * that order.
     */
    private TreeMap<K, ExpireCacheLine<V>> lines;
    private ExpireHelper<V> expireHelper;

    /**
     * Set a helper function that is called when cleaning up cache lines.
     * This is often necessary to properly close resources that are being used by values.
     */
    public final void setExpireHelper(ExpireHelper<V> helper) {
        expireHelper = helper;
    }

    /**
     * Constructor
     *
     * @param expireTime Time, in fractional seconds, after which a cache line is
     * expired due to either creation or access depending on the other argument.
     * @param expireByCreation Indicates basis for expiration:
     * true - Use time since creation.
     * false - Use time since last access
     */
    public ExpireCache(double expireTime, boolean expireByCreation) {
        // A zero or negative time would expire every line at the next scan, so it is rejected up
        // front.
        if (expireTime <= 0.0) {
            throw new IllegalArgumentException("ExpireCache: : Invalid expire time " + expireTime);
        }
        this.expireTime = expireTime;
        this.expireByCreation = expireByCreation;
        lines = new TreeMap<K, ExpireCacheLine<V>>();
    }

    /**
     * Constructor.
     * Uses the expiration based on creation time.
     */
    public ExpireCache(double expireTime) {
        this(expireTime, true);
    }

    /**
     * Iterate through the lines and remove lines that are too old.
     * This method can only be called when synchronized.
     */
    private void expireOldLines() {
        double curTime = Times.currentTime();
        // Example: with expireTime 30.0 and curTime 100.0 the limit is 70.0. Lines created (or
        // last read) before 70.0 are removed.
        double expireLimit = curTime - expireTime;
        // Cheap test to avoid iterating all the time...

        if (((curTime - lastExpireCheck) < 1.0)) {
            return;
        }
        // Removal must go through the iterator. Removing through the map while iterating would
        // throw ConcurrentModificationException.
        Iterator<K> iter = lines.keySet().iterator();
        K key;
        ExpireCacheLine<V> line;
        while (iter.hasNext()) {
            key = iter.next();
            line = lines.get(key);
            if (expireByCreation) {
                if (line.getCreationTime() < expireLimit) {
                    if (expireHelper != null) {
                        try {
                            // A failing helper is only logged and the line is still removed, so
                            // one bad value cannot stop the scan.
                            expireHelper.expireValue(line.getValue());
                        }
                        catch (Exception e) {
                            Message.printError("ExpireCache", e, "Error expiring value.");
                        }
                    }
                    iter.remove();
                }
            }
            if (!expireByCreation) {
                if (line.getAccessTime() < expireLimit) {
                    if (expireHelper != null) {
                        try {
                            expireHelper.expireValue(line.getValue());
                        }
                        catch (Exception e) {
                            Message.printError("ExpireCache", e, "Error expiring value.");
                        }
                    }
                    iter.remove();
                }
            }
        }
        // This is recorded only after a full pass, so an interrupted scan is retried on the next
        // call.
        lastExpireCheck = curTime;
    }

    /**
     * Append the list of keys in the cache to the provided ArrayList.
     * Note that it is necessary to generate the list of keys when the cache is synchronized
     * because the routine iterates over the underlying TreeMap object.
     * @param keyList ArrayList of keys to be added to.
     */
    public final void listKeys(ArrayList<K> keyList) {
        // Keys are appended to the caller's list, which is not cleared first.
        synchronized (lines) {
	    for (K k : lines.keySet()) {
		keyList.add(k);
	    }
        }
    }

    /**
     * Forces expiration of needed cache lines.
     * This method should be called periodically to clean up stale cache lines.
     */
    public final void kick() {
        synchronized (lines) {
            expireOldLines();
        }
    }

    /**
     * Get the value for a key in the cache.
     * @param key Unique key to search in cache map.
     * @return The cached value, or null if no cache line for the key exists.
     */
    public final V get(K key) {
        // TreeMap with natural ordering rejects null keys, so null is answered here without a
        // lookup.
        if (key == null) {
            return null;
        }
        double curTime = Times.currentTime();
        ExpireCacheLine<V> line;
        synchronized (lines) {
            line = lines.get(key);
            if (line == null) {
                return null;
            }

            // Only in access mode does a read extend a line's life. In creation mode, reads never
            // postpone expiry.
            if (!expireByCreation) {
                line.setAccessTime(curTime);
            }
            // A line past its limit is still returned, because get() does not scan. Only set() and
            // kick() expire lines.
            return line.getValue();
        }
    }

    /**
     * Return true if the specified key is contained in the cache.
     */
    public final boolean containsKey(K key)  {
        synchronized (lines) {
            return lines.containsKey(key);
        }
    }

    /**
     * Set the value for a key in the cache.
     * @param key Unique key to use for insertion.
     * @param value Value object to be cached.
     */
    public final void set(K key, V value) {
        // A null value means removal, so the helper runs on the old value and null is never
        // stored.
        if (value == null) {
            remove(key);
            return;
        }

        if (key == null) {
            throw new IllegalArgumentException("ExpireCache: : The key cannot be null");
        }

        double curTime = Times.currentTime();
        // A replaced key gets a new line, which resets both its creation and access times.
        ExpireCacheLine<V> line = new ExpireCacheLine<V>(curTime, value);
        synchronized (lines) {
            // Scanning before the insert lets regular set() calls keep the cache trimmed without
            // kick().
            expireOldLines();
            lines.put(key, line);
        }
    }

    /**
     * Remove an entry from the cache.
     * @param key Unique key to find in cache map.
     * If the key is null or there is no corresponding key in the map,
     * no action will be taken.
     */
    public final void remove(K key) {
        if (key == null) {
            return;
        }

        synchronized (lines) {
            ExpireCacheLine<V> line = lines.get(key);
            if (line != null) {
                if (expireHelper != null) {
                    try {
                        // The helper runs before the entry is dropped, and the entry is dropped
                        // even if the helper throws.
                        expireHelper.expireValue(line.getValue());
                    }
                    catch (Exception e) {
                        Message.printError("ExpireCache", e, "Error expiring value.");
                    }
                }
                lines.remove(key);
            }
        }
    }

    /**
     * Removes all values from the cache and cleans up using the expire helper if necessary.
     */
    public final void clear() {
        synchronized (lines) {
            if (expireHelper != null) {
                // Make sure to clean up the cache to avoid resource leaks
		ExpireCacheLine<V> line;
		// Values are handed to the helper while iterating, and the map is emptied in one step
		// afterwards.
		for (K k : lines.keySet()) {
		    line = lines.get(k);
		    try {
			expireHelper.expireValue(line.getValue());
		    }
		    catch (Exception e) {
			Message.printError("ExpireCache", e, "Error expiring value.");
		    }
		}
            }
            lines.clear();
        }
    }

}
