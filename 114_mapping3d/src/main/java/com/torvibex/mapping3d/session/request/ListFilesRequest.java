package com.torvibex.mapping3d.session.request;

import com.torvibex.tool.datakey.DataKey;

/**
 * Asks the files below a directory of a resource, at any depth.
 */
public final class ListFilesRequest extends SessionRequest {

    /** The name of the request on the wire. */
    public static final String NAME = "list_files";

    /** The declaration name of the directory. */
    private final String directory;

    /**
     * @param accessToken the access token of the user
     * @param resourceId the id of the resource
     * @param directory the declaration name of the directory (e.g. "org-7/res-42/data/")
     */
    public ListFilesRequest(String accessToken, Long resourceId, String directory) {
        super(accessToken, resourceId);
        this.directory = directory;
    }

    /**
     * @return the declaration name of the directory
     */
    public final String getDirectory() {
        return this.directory;
    }

    @Override
    public String getRequestName() {
        return NAME;
    }

    @Override
    protected void writeFields(DataKey key) {
        key.addChild(new DataKey("directory", this.directory));
    }

    @Override
    public SessionResponse readResponse(DataKey key) {
        return new ListFilesResponse(key);
    }
}
