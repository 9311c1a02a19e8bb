/*
 * Holds one point of session statistics (index, concurrent count and start), each nullable, and
 * writes the non-null ones into a DataKey.
 */
package com.torvibex.orbitx.publisher.publics.model;

import com.torvibex.tool.datakey.DataKey;

public class SessionDataPoint {
    public Long index;
    public Long concurrent;
    public Long start;

    public SessionDataPoint() {
        this.index = null;
        this.concurrent = null;
        this.start = null;
    }

    public SessionDataPoint(Long index, Long concurrent, Long start) {
        this.concurrent = concurrent;
        this.index = index;
        this.start = start;
    }

    /**
     * concurrent is written under the key session_count. E.g. index 2 and concurrent 3 add index
     * "2" then session_count "3".
     */
    public DataKey toDataKey(DataKey dataKey) {
        if (this.index != null) {
            dataKey.addChild(new DataKey("index", this.index.toString()));
        }
        if (this.concurrent != null) {
            dataKey.addChild(new DataKey("session_count", this.concurrent.toString()));
        }
        if (this.start != null) {
            dataKey.addChild(new DataKey("start", this.start.toString()));
        }
        return dataKey;
    }
}
