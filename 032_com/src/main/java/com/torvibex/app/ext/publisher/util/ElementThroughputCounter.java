package com.torvibex.app.ext.publisher.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

/**
 * Element Throughput Counter is an implementation of a sliding window throughput counter for tracking requests that
 * are made by elements (e.g. publication sessions).
 */
public final class ElementThroughputCounter {

    // Window milliseconds
    private long windowMillis;

    // Sliding timestamps window
    private TreeMap<String, Long> timestamps;

    // Maximum element count
    private int maxElementCount;

    /**
     * Constructor.
     *
     * @param windowMillis Window milliseconds.
     */
    public ElementThroughputCounter(long windowMillis) {
        this.windowMillis = windowMillis;
        this.timestamps = new TreeMap<>();
    }

    /**
     * Constructor.
     *
     * @param windowMillis    Window milliseconds.
     * @param maxElementCount Maximum element count.
     */
    public ElementThroughputCounter(long windowMillis, int maxElementCount) {
        this(windowMillis);
        this.maxElementCount = maxElementCount;
    }

    public final int getMaxElementCount() {
        return maxElementCount;
    }

    public final void setMaxElementCount(int maxElementCount) {
        if (maxElementCount < 0) {
            maxElementCount = 0;
        }
        this.maxElementCount = maxElementCount;
    }

    /**
     * Element Has Element indicator.
     *
     * @param element Element.
     * @return {@code true} if it has the given element, otherwise {@code false}.
     */
    public final boolean hasElement(String element) {
        synchronized (timestamps) {
            return timestamps.containsKey(element);
        }
    }

    /**
     * Add or update given element. Return indicator if the element has added or updated.
     *
     * @param element Element.
     * @return {@code true} if the element was added or updated, otherwise {@code false}.
     */
    public final boolean touch(String element) {
        synchronized (timestamps) {

            // Count elements in window
            int count = countWithinWindow();

            // Verify max count
            if (maxElementCount > 0) {
                if (!timestamps.containsKey(element)) {
                    if (count + 1 > maxElementCount) {
                        return false;
                    }
                }
            }

            // Add timestamp
            long now = System.currentTimeMillis();
            timestamps.put(element, now);

            // Count
            return true;
        }
    }

    /**
     * Get requests per times window.
     *
     * @return Requests per times window.
     */
    public final int getRate() {
        synchronized (timestamps) {
            return countWithinWindow();
        }
    }

    /**
     * Purge old timestamps.
     */
    public final void purge() {
        synchronized (timestamps) {

            // Set long ago
            long longAgo = System.currentTimeMillis() - windowMillis;

            // Collect to purge elements
            Iterator<String> elementIterator = timestamps.keySet().iterator();
            List<String> toPurge = new ArrayList<>();
            while (elementIterator.hasNext()) {
                String element = elementIterator.next();
                Long timestamp = timestamps.get(element);
                if (timestamp < longAgo) {
                    toPurge.add(element);
                }
            }

            // Purge elements
            for (String element : toPurge) {
                timestamps.remove(element);
            }
        }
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

    /**
     * Count elements within window.
     *
     * @return Number of elements within window.
     */
    private int countWithinWindow() {
        int count = 0;
        long longAgo = System.currentTimeMillis() - windowMillis;
        for (String element : timestamps.keySet()) {
            Long timestamp = timestamps.get(element);
            if (timestamp >= longAgo) {
                count++;
            }
        }
        return count;
    }

}
