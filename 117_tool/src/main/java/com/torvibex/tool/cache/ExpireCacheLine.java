package com.torvibex.tool.cache;

/**
 * This class contains both the time that the cache line was created and the time that the cache
 * line was last used.  Each of these times is a floating point time value as returned by Times.currentTime().
 */
public final class ExpireCacheLine<V> {

    private V value;
    private double creationTime;
    private double accessTime;

    /**
     * Constructor
     */
    public ExpireCacheLine(double creationTime, V value) {
        this.creationTime = creationTime;
        // Access time starts equal to creation time, so a line never read expires in access mode
        // as if it were last read at creation.
        this.accessTime = creationTime;
        this.value = value;
    }

    /**
     * Get the creation time for the cache line, which is the fractional time as returned by Times.currentTime().
     */
    public final double getCreationTime() {
        return creationTime;
    }

    /**
     * Get the access time for the cache line, which is the fractional time as returned by Times.currentTime().
     */
    public final double getAccessTime() {
        return accessTime;
    }

    /**
     * Set the access time for the cache line, which is the fractional time as returned by Times.currentTime().
     */
    public final void setAccessTime(double accessTime) {
        // This is not synchronized here. ExpireCache only calls it while holding its lock.
        this.accessTime = accessTime;
    }

    /**
     * Get the cache line value.
     */
    public final V getValue() {
        return value;
    }
}
