/*
 * Holds session statistics for one publication: a session count, a publication id and a
 * SessionRange array. All three are null from the no-argument constructor and can be replaced
 * through the setters.
 */
package com.torvibex.orbitx.publisher.publics.model;

import com.torvibex.tool.datakey.DataKey;

public class PublicationSessionStats {

    public Long session_count;
    public Long publication_id;
    public SessionRange[] ranges;

    public PublicationSessionStats() {
        this.session_count = null;
        this.ranges = null;
        this.publication_id = null;
    }

    public PublicationSessionStats(Long session_count, SessionRange[] ranges, Long publication_id) {
        this.publication_id = publication_id;

        this.session_count = session_count;
        this.ranges = ranges;
    }

    /**
     * Adds session_count and publication_id children to the given key, skipping nulls, and returns
     * that key; ranges are not written. E.g. count 5 with a null id adds only session_count "5".
     */
    public DataKey toDataKey(DataKey dataKey) {
        if (this.session_count != null) {
            dataKey.addChild(new DataKey("session_count", this.session_count.toString()));
        }
        if (this.publication_id != null) {
            dataKey.addChild(new DataKey("publication_id", this.publication_id.toString()));
        }
        return dataKey;
    }

    public void setSessionCount(Long session_count) {
        this.session_count = session_count;
    }

    public void setPublicationId(Long publication_id) {
        this.publication_id = publication_id;
    }

    public void setRanges(SessionRange[] ranges) {
        this.ranges = ranges;
    }
}
