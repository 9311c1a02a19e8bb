package com.torvibex.mapping3d.session.request;

import com.torvibex.mapping3d.session.upload.tool.DeleteFileRequest;
import com.torvibex.mapping3d.session.upload.tool.UploadFilePartRequest;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.datakey.DataKey;

import java.util.Base64;

/**
 * A request of a session to a storage node about the files of one resource. On the wire it is a
 * JSON object with the request name ("request"), the access token of the user and the resource
 * id, plus the fields of the request; the node answers with the fields of its response.
 */
public abstract class SessionRequest {

    /** The access token of the user. */
    private final String accessToken;

    /** The id of the resource the file belongs to. */
    private final Long resourceId;

    /**
     * @param accessToken the access token of the user
     * @param resourceId the id of the resource
     */
    protected SessionRequest(String accessToken, Long resourceId) {
        this.accessToken = accessToken;
        this.resourceId = resourceId;
    }

    /**
     * @return the access token of the user
     */
    public final String getAccessToken() {
        return this.accessToken;
    }

    /**
     * @return the id of the resource
     */
    public final Long getResourceId() {
        return this.resourceId;
    }

    /**
     * @return the name of the request on the wire
     */
    public abstract String getRequestName();

    /**
     * Writes the fields of the subclass.
     *
     * @param key the request key
     */
    protected abstract void writeFields(DataKey key);

    /**
     * Reads the response to this request.
     *
     * @param key the response key
     * @return the response
     */
    public abstract SessionResponse readResponse(DataKey key);

    /**
     * Writes the request for the wire.
     *
     * @return the request key
     */
    public final DataKey toDataKey() {
        DataKey key = new DataKey("", "");
        key.addChild(new DataKey("request", getRequestName()));
        key.addChild(new DataKey("access_token", this.accessToken));
        key.addChild(new DataKey("resource_id", String.valueOf(this.resourceId)));
        writeFields(key);
        return key;
    }

    @Override
    public String toString() {
        return "[" + getRequestName() + ":resource=" + this.resourceId + "]";
    }

    /**
     * Reads a request written by toDataKey.
     *
     * @param key the request key
     * @return the request
     * @throws IllegalArgumentException for an unknown request name
     */
    public static SessionRequest fromDataKey(DataKey key) {
        String name = key.getChildValue("request", "");
        String token = key.getChildValue("access_token", null);
        Long resourceId = Numbers.parseLong(key.getChildValue("resource_id", null));
        String fileName = key.getChildValue("file", null);
        if (name.equals(GetFileInfoRequest.NAME)) {
            return new GetFileInfoRequest(token, Numbers.parseLong(key.getChildValue("workspace_id", "0")), resourceId, fileName);
        }
        if (name.equals(ListFilesRequest.NAME)) {
            return new ListFilesRequest(token, resourceId, key.getChildValue("directory", null));
        }
        if (name.equals(ReadFilePartRequest.NAME)) {
            return new ReadFilePartRequest(token, resourceId, fileName,
                    key.getChildLongValue("offset", 0L), key.getChildIntValue("length", 0));
        }
        if (name.equals(UnloadResourceRequest.NAME)) {
            return new UnloadResourceRequest(token, resourceId);
        }
        if (name.equals(DeleteFileRequest.NAME)) {
            return new DeleteFileRequest(token, resourceId, fileName);
        }
        if (name.equals(UploadFilePartRequest.NAME)) {
            String data = key.getChildValue("data", null);
            return new UploadFilePartRequest(token, resourceId, fileName, key.getChildLongValue("file_size", 0L),
                    key.getChildLongValue("offset", 0L), (data == null) ? null : Base64.getDecoder().decode(data));
        }
        throw new IllegalArgumentException("SessionRequest : Unknown request '" + name + "'");
    }
}
