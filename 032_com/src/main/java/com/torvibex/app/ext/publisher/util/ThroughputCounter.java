package com.torvibex.app.ext.publisher.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Throughput Counter is an implementation of a sliding window throughput counter.
 */
public final class ThroughputCounter {

    // Window milliseconds
    private long windowMillis;

    // Sliding timestamps window
    private List<Long> timestamps;

    /**
     * Constructor.
     *
     * @param windowMillis Window milliseconds.
     */
    public ThroughputCounter(long windowMillis) {
        this.windowMillis = windowMillis;
        this.timestamps = new ArrayList<>();
    }

    /**
     * Count a request.
     */
    public final void count() {

        // Synchronize
        long now = System.currentTimeMillis();
        synchronized (timestamps) {
            timestamps.add(now);
        }
    }

    /**
     * Get requests per times window.
     *
     * @return Requests per times window.
     */
    public final int getRate() {

        // Collect within window timestamps and purge older timestamps
        int count = 0;
        long longAgo = System.currentTimeMillis() - windowMillis;
        synchronized (timestamps) {
            for (int i = timestamps.size() - 1; i >= 0; i--) {
                Long timestamp = timestamps.get(i);
                if (timestamp < longAgo) {
                    timestamps.remove(i);
                } else {
                    count++;
                }
            }
        }

        // Return count
        return count;
    }

    /**
     * Rate exceeded indicator.
     *
     * @return Indicator.
     */
    public final boolean exceedsRate(int maxRate) {
        if (maxRate <= 0) {
            return false;
        }
        int count = getRate();
        return count > maxRate;
    }

}
