package com.torvibex.mapping3d.session.request;

import com.torvibex.tool.datakey.DataKey;

/**
 * Asks a part of a file of a resource.
 */
public final class ReadFilePartRequest extends SessionRequest {

    /** The name of the request on the wire. */
    public static final String NAME = "read_file_part";

    /** The declaration name of the file. */
    private final String fileName;

    /** The offset of the part. */
    private final long offset;

    /** The length of the part. */
    private final int length;

    /**
     * @param accessToken the access token of the user
     * @param resourceId the id of the resource
     * @param fileName the declaration name of the file
     * @param offset the offset of the part
     * @param length the length of the part
     */
    public ReadFilePartRequest(String accessToken, Long resourceId, String fileName, long offset, int length) {
        super(accessToken, resourceId);
        this.fileName = fileName;
        this.offset = offset;
        this.length = length;
    }

    /**
     * @return the declaration name of the file
     */
    public final String getFileName() {
        return this.fileName;
    }

    /**
     * @return the offset of the part
     */
    public final long getOffset() {
        return this.offset;
    }

    /**
     * @return the length of the part
     */
    public final int getLength() {
        return this.length;
    }

    @Override
    public String getRequestName() {
        return NAME;
    }

    @Override
    protected void writeFields(DataKey key) {
        key.addChild(new DataKey("file", this.fileName));
        key.addChild(new DataKey("offset", String.valueOf(this.offset)));
        key.addChild(new DataKey("length", String.valueOf(this.length)));
    }

    @Override
    public SessionResponse readResponse(DataKey key) {
        return new ReadFilePartResponse(key);
    }
}
