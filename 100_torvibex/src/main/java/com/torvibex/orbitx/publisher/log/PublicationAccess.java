/*
 * Holds one publication login entry in public nullable fields and converts it to and from a
 * DataKey tree, with one child per field. The child names are the same as the login table columns
 * registered in Logging.registerDefaultTables. toDataKey writes those names and fromDataKey reads
 * the same names, so an instance written by one is read back by the other. fromDataKeyList applies
 * fromDataKey to each element of an array.
 */
package com.torvibex.orbitx.publisher.log;

import com.torvibex.tool.Numbers;
import com.torvibex.tool.datakey.DataKey;

/**
 * Class to get/set publication login entries from the Publisher log tables.
 */
public class PublicationAccess {

    public Long id = null;                      // ID value, unique for this instance.
    public Long timestamp = null;               // Time in milliseconds
    public String date_time = null;             // Time in string readable format.
    public String ip_address = null;            // IP address of surfer.
    public String username = null;              // Username of surfer (Can be blank for anonymous)
    public String publication_name = null;      // Name of the publication.
    public Long publication_id = null;          // ID of the publication.

    // Count of the number of concurrent publisher or publication sessions from this user.
    public Long concurrent_session_publisher = null;
    public Long concurrent_session_publication = null;

    /**
     * Every field stays null; fromDataKey starts from this instance and fills in what the key
     * holds.
     */
    public PublicationAccess() {
        // default values are null.
    }

    /**
     * The arguments follow the login table's column order, so publication_id comes before
     * publication_name even though the fields are declared the other way round.
     */
    public PublicationAccess(Long id, Long timestamp, String date_time, String ip_address, String username,
                             Long publication_id, String publication_name, Long concurrent_session_publisher,
                             Long concurrent_session_publication) {
        this.id = id;
        this.timestamp = timestamp;
        this.ip_address = ip_address;
        this.date_time = date_time;
        this.username = username;
        this.publication_name = publication_name;
        this.publication_id = publication_id;
        this.concurrent_session_publisher = concurrent_session_publisher;
        this.concurrent_session_publication = concurrent_session_publication;
    }

    /**
     * Adds a child only for each non-null field, so an absent value leaves no child at all, not an
     * empty one. It returns the same parent it was given, so the call can be nested. The parent
     * must be non-null unless every field is null; with every field null, it is returned without
     * being touched.
     */
    public DataKey toDataKey(DataKey parent) {
        if(id != null) {
            parent.addChild(new DataKey("id", id.toString()));
        }

        if(timestamp != null) {
            parent.addChild(new DataKey("timestamp", timestamp.toString()));
        }

        if(date_time != null) {
            parent.addChild(new DataKey("date_time", date_time));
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

        if(concurrent_session_publisher != null) {
            parent.addChild(new DataKey("concurrent_session_publisher", concurrent_session_publisher.toString()));
        }

        if(concurrent_session_publication != null) {
            parent.addChild(new DataKey("concurrent_session_publication", concurrent_session_publication.toString()));
        }

        return parent;
    }

    /**
     * A null parent gives null instead of an empty instance. Each child is read with null as the
     * default, and the four Long fields pass that text through Numbers.parseLong.
     */
    public static PublicationAccess fromDataKey(DataKey parent) {
        if(parent == null) {
            return null;
        }

        PublicationAccess quota = new PublicationAccess();

        quota.id = Numbers.parseLong(parent.getChildValue("id", null));
        quota.timestamp = Numbers.parseLong(parent.getChildValue("timestamp", null));
        quota.date_time = parent.getChildValue("date_time", null);
        quota.ip_address = parent.getChildValue("ip_address", null);
        quota.username = parent.getChildValue("username", null);
        quota.publication_name = parent.getChildValue("publication_name", null);
        quota.publication_id = Numbers.parseLong(parent.getChildValue("publication_id", null));
        quota.concurrent_session_publisher = Numbers.parseLong(parent
                .getChildValue("concurrent_session_publisher", null));
        quota.concurrent_session_publication = Numbers.parseLong(parent
                .getChildValue("concurrent_session_publication", null));

        return quota;
    }

    /**
     * The result has the same length and order as the input, and a null entry becomes a null
     * element. A null array throws when its length is read.
     */
    public static PublicationAccess[] fromDataKeyList(DataKey[] list) {
        PublicationAccess[] quotas = new PublicationAccess[list.length];

        for(int i = 0; i < list.length; i++) {
            quotas[i] = fromDataKey(list[i]);
        }

        return quotas;
    }
}
