package com.torvibex.tool.status;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of statuses, such as the problems found while processing. Safe for use by several
 * threads.
 */
public final class StatusList {

    private final List<Status> statuses = new ArrayList<Status>();

    /**
     * Add a status.
     *
     * @param status the status
     */
    public synchronized void add(Status status) {
        statuses.add(status);
    }

    /**
     * Get a status.
     *
     * @param index the index
     * @return the status
     */
    public synchronized Status get(int index) {
        return statuses.get(index);
    }

    /**
     * @return the number of statuses
     */
    public synchronized int size() {
        return statuses.size();
    }

    /**
     * Remove all statuses.
     */
    public synchronized void clear() {
        statuses.clear();
    }

    /**
     * @return the statuses, in the order added
     */
    public synchronized Status[] list() {
        return statuses.toArray(new Status[0]);
    }

    @Override
    public synchronized String toString() {
        return "[StatusList:" + statuses + "]";
    }
}
