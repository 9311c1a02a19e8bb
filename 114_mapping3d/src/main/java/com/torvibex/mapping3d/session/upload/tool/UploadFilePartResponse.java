package com.torvibex.mapping3d.session.upload.tool;

import com.torvibex.mapping3d.session.request.SessionResponse;
import com.torvibex.tool.datakey.DataKey;

/**
 * The answer to an {@link UploadFilePartRequest}. Status 0: send the part at partOffset of
 * partSize bytes; 1: the file is complete (fileSize is its length); 2: no permission; 3: no partial
 * file to add the part to (the transfer was not opened).
 */
public final class UploadFilePartResponse extends SessionResponse {

    /** Send the next part. */
    public static final int STATUS_SEND_PART = 0;
    /** The file is complete. */
    public static final int STATUS_COMPLETE = 1;
    /** No partial file to add the part to. */
    public static final int STATUS_NO_PARTIAL_FILE = 3;

    /** The length of the stored file. */
    private final long fileSize;

    /** The offset of the part to send next. */
    private final long partOffset;

    /** The length of the part to send next. */
    private final int partSize;

    /**
     * @param status the status
     * @param statusDescription its description
     * @param fileSize the length of the stored file (or of the partial file)
     * @param partOffset the offset of the part to send next
     * @param partSize the length of the part to send next
     */
    public UploadFilePartResponse(int status, String statusDescription, long fileSize, long partOffset, int partSize) {
        super(status, statusDescription);
        this.fileSize = fileSize;
        this.partOffset = partOffset;
        this.partSize = partSize;
    }

    /**
     * Reads a response key.
     *
     * @param key the response key
     */
    UploadFilePartResponse(DataKey key) {
        super(key);
        this.fileSize = key.getChildLongValue("file_size", 0L);
        this.partOffset = key.getChildLongValue("part_offset", 0L);
        this.partSize = key.getChildIntValue("part_size", 0);
    }

    /**
     * @return the length of the stored file
     */
    public final long getFileSize() {
        return this.fileSize;
    }

    /**
     * @return the offset of the part to send next
     */
    public final long getPartOffset() {
        return this.partOffset;
    }

    /**
     * @return the length of the part to send next
     */
    public final int getPartSize() {
        return this.partSize;
    }

    @Override
    protected void writeFields(DataKey key) {
        key.addChild(new DataKey("file_size", String.valueOf(this.fileSize)));
        key.addChild(new DataKey("part_offset", String.valueOf(this.partOffset)));
        key.addChild(new DataKey("part_size", String.valueOf(this.partSize)));
    }
}
