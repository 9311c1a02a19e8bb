package com.torvibex.mapping3d.session.upload.tool;

import com.torvibex.mapping3d.session.request.SessionRequest;
import com.torvibex.mapping3d.session.request.SessionResponse;
import com.torvibex.tool.datakey.DataKey;

import java.util.Base64;

/**
 * Sends a part of a file being uploaded to a resource. The first request of a file carries no
 * data and opens (or resumes) the transfer; the node then says which part to send next (see
 * {@link UploadFilePartResponse}).
 */
public final class UploadFilePartRequest extends SessionRequest {

    /** The name of the request on the wire. */
    public static final String NAME = "upload_file_part";

    /** The declaration name of the file. */
    private final String fileName;

    /** The full length of the file. */
    private final long fileSize;

    /** The offset of the part. */
    private final long offset;

    /** The bytes of the part, or null to open the transfer. */
    private final byte[] data;

    /**
     * @param accessToken the access token of the user
     * @param resourceId the id of the resource
     * @param fileName the declaration name of the file
     * @param fileSize the full length of the file
     * @param offset the offset of the part
     * @param data the bytes of the part, or null to open the transfer
     */
    public UploadFilePartRequest(String accessToken, Long resourceId, String fileName, long fileSize, long offset, byte[] data) {
        super(accessToken, resourceId);
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.offset = offset;
        this.data = data;
    }

    /**
     * @return the declaration name of the file
     */
    public final String getFileName() {
        return this.fileName;
    }

    /**
     * @return the full length of the file
     */
    public final long getFileSize() {
        return this.fileSize;
    }

    /**
     * @return the offset of the part
     */
    public final long getOffset() {
        return this.offset;
    }

    /**
     * @return the bytes of the part, or null for the opening request
     */
    public final byte[] getData() {
        return this.data;
    }

    @Override
    public String getRequestName() {
        return NAME;
    }

    @Override
    protected void writeFields(DataKey key) {
        key.addChild(new DataKey("file", this.fileName));
        key.addChild(new DataKey("file_size", String.valueOf(this.fileSize)));
        key.addChild(new DataKey("offset", String.valueOf(this.offset)));
        if (this.data != null) key.addChild(new DataKey("data", Base64.getEncoder().encodeToString(this.data)));
    }

    @Override
    public SessionResponse readResponse(DataKey key) {
        return new UploadFilePartResponse(key);
    }
}
