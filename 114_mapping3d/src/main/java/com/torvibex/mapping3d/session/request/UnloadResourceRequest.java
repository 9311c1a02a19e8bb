package com.torvibex.mapping3d.session.request;

import com.torvibex.tool.datakey.DataKey;

/**
 * Asks a storage node to drop what it keeps of a resource (cached listings), so that the next
 * access reads the files again.
 */
public final class UnloadResourceRequest extends SessionRequest {

    /** The name of the request on the wire. */
    public static final String NAME = "unload_resource";

    /**
     * @param accessToken the access token of the user
     * @param resourceId the id of the resource
     */
    public UnloadResourceRequest(String accessToken, Long resourceId) {
        super(accessToken, resourceId);
    }

    @Override
    public String getRequestName() {
        return NAME;
    }

    @Override
    protected void writeFields(DataKey key) {
        // The resource id, written by the base class, is the whole request.
    }

    @Override
    public SessionResponse readResponse(DataKey key) {
        return new SessionResponse(key);
    }
}
