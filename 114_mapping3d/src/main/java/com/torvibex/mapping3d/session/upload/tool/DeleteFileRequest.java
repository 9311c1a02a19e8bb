package com.torvibex.mapping3d.session.upload.tool;

import com.torvibex.mapping3d.session.request.SessionRequest;
import com.torvibex.mapping3d.session.request.SessionResponse;
import com.torvibex.tool.datakey.DataKey;

/**
 * Deletes a file of a resource (with what was uploaded of it).
 */
public final class DeleteFileRequest extends SessionRequest {

    /** The name of the request on the wire. */
    public static final String NAME = "delete_file";

    /** The declaration name of the file. */
    private final String fileName;

    /**
     * @param accessToken the access token of the user
     * @param resourceId the id of the resource
     * @param fileName the declaration name of the file
     */
    public DeleteFileRequest(String accessToken, Long resourceId, String fileName) {
        super(accessToken, resourceId);
        this.fileName = fileName;
    }

    /**
     * @return the declaration name of the file
     */
    public final String getFileName() {
        return this.fileName;
    }

    @Override
    public String getRequestName() {
        return NAME;
    }

    @Override
    protected void writeFields(DataKey key) {
        key.addChild(new DataKey("file", this.fileName));
    }

    @Override
    public SessionResponse readResponse(DataKey key) {
        return new DeleteFileResponse(key);
    }
}
