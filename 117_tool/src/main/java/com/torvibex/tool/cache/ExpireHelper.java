package com.torvibex.tool.cache;

/**
 * This class is used to allow users to provide routines that will be called when cache
 * lines are expired.
 */
public interface ExpireHelper<V> {
    /**
     * Called by the ExpireCache when the value is expiring and should be cleaned up.
     */
    public void expireValue(V value) throws Exception;
}
