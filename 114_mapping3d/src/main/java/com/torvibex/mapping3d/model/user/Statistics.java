package com.torvibex.mapping3d.model.user;

import com.torvibex.tool.Numbers;
import com.torvibex.tool.datakey.DataKey;

/**
 * The usage statistics of an organisation.
 */
public final class Statistics {

    /** The bytes used by the resources of the organisation. */
    public Long used_bytes = null;

    /**
     * Reads the statistics from a response key.
     *
     * @param root the key, or null
     * @return the statistics, or null for a null key
     */
    public static Statistics fromDataKey(DataKey root) {
        if (root == null) return null;
        Statistics statistics = new Statistics();
        statistics.used_bytes = Numbers.parseLong(root.getChildValue("used_bytes", null));
        return statistics;
    }
}
