package com.torvibex.mapping3d.session.request;

import com.torvibex.tool.datakey.DataKey;

/**
 * Asks whether a file of a resource exists, with its length and last modification time.
 */
public final class GetFileInfoRequest extends SessionRequest {

    /** The name of the request on the wire. */
    public static final String NAME = "get_file_info";

    /** The workspace the resource is seen in (0 for none). */
    private final Long workspaceId;

    /** The declaration name of the file. */
    private final String fileName;

    /**
     * @param accessToken the access token of the user
     * @param workspaceId the workspace the resource is seen in (0 for none)
     * @param resourceId the id of the resource
     * @param fileName the declaration name of the file (e.g. "org-7/res-42/data/a.omr")
     */
    public GetFileInfoRequest(String accessToken, Long workspaceId, Long resourceId, String fileName) {
        super(accessToken, resourceId);
        this.workspaceId = workspaceId;
        this.fileName = fileName;
    }

    /**
     * @return the workspace the resource is seen in (0 for none)
     */
    public final Long getWorkspaceId() {
        return this.workspaceId;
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
        key.addChild(new DataKey("workspace_id", String.valueOf(this.workspaceId)));
        key.addChild(new DataKey("file", this.fileName));
    }

    @Override
    public SessionResponse readResponse(DataKey key) {
        return new GetFileInfoResponse(key);
    }
}
