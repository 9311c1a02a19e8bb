package com.torvibex.mapping3d.session.request;

import com.torvibex.tool.datakey.DataKey;

/**
 * The answer to a {@link GetFileInfoRequest}.
 */
public final class GetFileInfoResponse extends SessionResponse {

    /** Whether the file exists. */
    private final boolean exists;

    /** The length in bytes (-1 when missing). */
    private final long length;

    /** The last modification time in milliseconds since 1970 (0 when missing). */
    private final long lastModified;

    /**
     * @param status the status
     * @param statusDescription its description
     * @param exists whether the file exists
     * @param length the length in bytes
     * @param lastModified the last modification time in milliseconds since 1970
     */
    public GetFileInfoResponse(int status, String statusDescription, boolean exists, long length, long lastModified) {
        super(status, statusDescription);
        this.exists = exists;
        this.length = length;
        this.lastModified = lastModified;
    }

    /**
     * Reads a response key.
     *
     * @param key the response key
     */
    GetFileInfoResponse(DataKey key) {
        super(key);
        this.exists = key.getChildBooleanValue("exists", false);
        this.length = key.getChildLongValue("length", -1L);
        this.lastModified = key.getChildLongValue("last_modified", 0L);
    }

    /**
     * @return whether the file exists
     */
    public final boolean getExists() {
        return this.exists;
    }

    /**
     * @return the length in bytes (-1 when missing)
     */
    public final long getLength() {
        return this.length;
    }

    /**
     * @return the last modification time in milliseconds since 1970
     */
    public final long getLastModified() {
        return this.lastModified;
    }

    @Override
    protected void writeFields(DataKey key) {
        key.addChild(new DataKey("exists", String.valueOf(this.exists)));
        key.addChild(new DataKey("length", String.valueOf(this.length)));
        key.addChild(new DataKey("last_modified", String.valueOf(this.lastModified)));
    }
}
