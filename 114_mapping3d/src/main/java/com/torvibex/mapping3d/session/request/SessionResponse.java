package com.torvibex.mapping3d.session.request;

import com.torvibex.tool.datakey.DataKey;

/**
 * The answer of a storage node to a session request: a status (0 when done) with its
 * description, plus the fields of the subclass.
 */
public class SessionResponse {

    /** Done. */
    public static final int STATUS_OK = 0;
    /** The user may not do this. */
    public static final int STATUS_NO_PERMISSION = 2;
    /** The file or resource was not found. */
    public static final int STATUS_NOT_FOUND = 4;
    /** The request failed on the node. */
    public static final int STATUS_ERROR = 5;

    /** The status. */
    private final int status;

    /** The description of the status. */
    private final String statusDescription;

    /**
     * @param status the status
     * @param statusDescription its description
     */
    public SessionResponse(int status, String statusDescription) {
        this.status = status;
        this.statusDescription = statusDescription;
    }

    /**
     * Reads the status fields of a response key.
     *
     * @param key the response key
     */
    public SessionResponse(DataKey key) {
        this(key.getChildIntValue("status", STATUS_ERROR), key.getChildValue("status_description", ""));
    }

    /**
     * @return the status (0 when done)
     */
    public final int getStatus() {
        return this.status;
    }

    /**
     * @return the description of the status
     */
    public final String getStatusDescription() {
        return this.statusDescription;
    }

    /**
     * Writes the fields of the subclass.
     *
     * @param key the response key
     */
    protected void writeFields(DataKey key) {
        // A plain status response has no more fields; subclasses add theirs.
    }

    /**
     * Writes the response for the wire.
     *
     * @return the response key
     */
    public final DataKey toDataKey() {
        DataKey key = new DataKey("", "");
        key.addChild(new DataKey("status", String.valueOf(this.status)));
        key.addChild(new DataKey("status_description", this.statusDescription));
        writeFields(key);
        return key;
    }

    @Override
    public String toString() {
        return "[" + getClass().getSimpleName() + ":status=" + this.status + " " + this.statusDescription + "]";
    }
}
