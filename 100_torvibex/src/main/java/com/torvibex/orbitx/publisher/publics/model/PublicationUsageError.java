/*
 * Carries one usage-error record for a publication, from record id and timestamp to IP address,
 * user and publication name, and copies its non-null fields into a DataKey.
 */
package com.torvibex.orbitx.publisher.publics.model;

import com.torvibex.tool.datakey.DataKey;

public class PublicationUsageError {
    public Long id;
    public Long timestamp;
    public String date_time;
    public String ip_address;
    public String event_name;
    public String username;
    public Long publication_id;
    public String publication_name;

    /**
     * Every field starts null, so toDataKey on such an instance adds no children.
     */
    public PublicationUsageError() {
        this.id = null;
        this.timestamp = null;
        this.date_time = null;
        this.ip_address = null;
        this.event_name = null;
        this.username = null;
        this.publication_id = null;
        this.publication_name = null;
    }

    /**
     * Assigns each argument to the field of the same name; nulls are allowed and are skipped later
     * by toDataKey.
     */
    public PublicationUsageError(Long id,
                                 Long timestamp,
                                 String date_time,
                                 String ip_address,
                                 String event_name,
                                 String username,
                                 Long publication_id,
                                 String publication_name) {
        this.id = id;
        this.timestamp = timestamp;
        this.date_time = date_time;
        this.ip_address = ip_address;
        this.event_name = event_name;
        this.username = username;
        this.publication_id = publication_id;
        this.publication_name = publication_name;
    }

    /**
     * Appends one child per non-null field in declaration order, keyed by the field name. Long
     * values are written through toString and Strings as given. E.g. id 7 and username "u1", with
     * the rest null, add id "7" then username "u1". The same key is returned, so calls can be
     * chained.
     */
    public DataKey toDataKey(DataKey dataKey) {
        if (this.id != null) {
            dataKey.addChild(new DataKey("id", this.id.toString()));
        }
        if (this.timestamp != null) {
            dataKey.addChild(new DataKey("timestamp", this.timestamp.toString()));
        }
        if (this.date_time != null) {
            dataKey.addChild(new DataKey("date_time", this.date_time));
        }
        if (this.ip_address != null) {
            dataKey.addChild(new DataKey("ip_address", this.ip_address));
        }
        if (this.event_name != null) {
            dataKey.addChild(new DataKey("event_name", this.event_name));
        }
        if (this.username != null) {
            dataKey.addChild(new DataKey("username", this.username));
        }
        if (this.publication_id != null) {
            dataKey.addChild(new DataKey("publication_id", this.publication_id.toString()));
        }
        if (this.publication_name != null) {
            dataKey.addChild(new DataKey("publication_name", this.publication_name));
        }
        return dataKey;
    }
}
