/*
 * Holds one user session, with its start and stop times, in public nullable fields and converts it
 * to and from a DataKey tree. The child names are the same as the columns registered for the
 * session table in Logging.registerDefaultTables. toDataKey and fromDataKey use the same names, so
 * one can read back what the other writes. fromDataKeyList maps an array element by element.
 */
package com.torvibex.orbitx.publisher.log;

import com.torvibex.tool.Numbers;
import com.torvibex.tool.datakey.DataKey;

/**
 * Basic data structure to hold user session information.
 */
public class PublicationSession {

    public Long id = null;                      // ID value, unique for this instance.
    public Long timestamp_start = null;         // Timestamp at the start of the session.
    public Long timestamp_stop = null;          // Timestamp at the end of the session.
    public String date_time_start = null;       // Time at the start of a session.
    public String date_time_stop = null;        // Time at the end of a session.
    public String ip_address = null;            // IP address of surfer.
    public String username = null;              // Username of surfer (Can be blank for anonymous)
    public String publication_name = null;      // Name of the publication.
    public Long publication_id = null;          // ID of the publication.
    /**
     * Every field stays null, so fromDataKey can leave any child it does not find unset.
     */
    public PublicationSession() {
        // default values are null.
    }

    /**
     * The arguments follow the session table's column order: each timestamp is followed by its
     * date_time string, and publication_id comes before publication_name.
     */
    public PublicationSession(Long id, Long timestamp_start, String date_time_start, Long timestamp_stop,
                              String date_time_stop, String ip_address, String username, Long publication_id,
                              String publication_name) {
        this.id = id;
        this.timestamp_start = timestamp_start;
        this.timestamp_stop = timestamp_stop;
        this.ip_address = ip_address;
        this.date_time_start = date_time_start;
        this.date_time_stop = date_time_stop;
        this.username = username;
        this.publication_name = publication_name;
        this.publication_id = publication_id;
    }

    /**
     * Writes only the non-null fields, each as a child named after its field, and returns the
     * given parent so the call can be nested. The parent may be null only when every field is
     * null.
     */
    public DataKey toDataKey(DataKey parent) {
        if(id != null) {
            parent.addChild(new DataKey("id", id.toString()));
        }

        if(timestamp_start != null) {
            parent.addChild(new DataKey("timestamp_start", timestamp_start.toString()));
        }

        if(timestamp_stop != null) {
            parent.addChild(new DataKey("timestamp_stop", timestamp_stop.toString()));
        }

        if(date_time_start != null) {
            parent.addChild(new DataKey("date_time_start", date_time_start.toString()));
        }

        if(date_time_stop != null) {
            parent.addChild(new DataKey("date_time_stop", date_time_stop.toString()));
        }

        if(ip_address != null) {
            parent.addChild(new DataKey("ip_address", ip_address));
        }

        if(username != null) {
            parent.addChild(new DataKey("username", username));
        }

        if(publication_name != null) {
            parent.addChild(new DataKey("publication_name", publication_name));
        }

        if(publication_id != null) {
            parent.addChild(new DataKey("publication_id", publication_id.toString()));
        }

        return parent;
    }

    /**
     * A null parent gives null. Each child is read with null as the default; the id, the two
     * timestamps and publication_id are parsed with Numbers.parseLong, and the rest stay as text.
     */
    public static PublicationSession fromDataKey(DataKey parent) {
        if(parent == null) {
            return null;
        }

        PublicationSession session = new PublicationSession();

        session.id = Numbers.parseLong(parent.getChildValue("id", null));
        session.timestamp_start = Numbers.parseLong(parent.getChildValue("timestamp_start", null));
        session.timestamp_stop = Numbers.parseLong(parent.getChildValue("timestamp_stop", null));
        session.date_time_start = parent.getChildValue("date_time_start", null);
        session.date_time_stop = parent.getChildValue("date_time_stop", null);
        session.ip_address = parent.getChildValue("ip_address", null);
        session.username = parent.getChildValue("username", null);
        session.publication_name = parent.getChildValue("publication_name", null);
        session.publication_id = Numbers.parseLong(parent.getChildValue("publication_id", null));

        return session;
    }

    /**
     * The output keeps the input's length and order, and a null entry becomes a null element. A
     * null array throws on reading its length.
     */
    public static PublicationSession[] fromDataKeyList(DataKey[] list) {
        PublicationSession[] sessions = new PublicationSession[list.length];

        for(int i = 0; i < list.length; i++) {
            sessions[i] = fromDataKey(list[i]);
        }

        return sessions;
    }
}
