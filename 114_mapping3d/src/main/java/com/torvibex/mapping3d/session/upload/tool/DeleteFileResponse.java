package com.torvibex.mapping3d.session.upload.tool;

import com.torvibex.mapping3d.session.request.SessionResponse;
import com.torvibex.tool.datakey.DataKey;

/**
 * The answer to a {@link DeleteFileRequest}: status 0 when deleted, 2 without permission, 4 when
 * the file was not found.
 */
public final class DeleteFileResponse extends SessionResponse {

    /**
     * @param status the status
     * @param statusDescription its description
     */
    public DeleteFileResponse(int status, String statusDescription) {
        super(status, statusDescription);
    }

    /**
     * Reads a response key.
     *
     * @param key the response key
     */
    DeleteFileResponse(DataKey key) {
        super(key);
    }
}
