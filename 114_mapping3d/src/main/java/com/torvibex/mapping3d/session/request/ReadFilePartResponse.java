package com.torvibex.mapping3d.session.request;

import com.torvibex.tool.datakey.DataKey;

import java.util.Base64;

/**
 * The answer to a {@link ReadFilePartRequest}: the bytes read (base64 on the wire), fewer than
 * asked at the end of the file.
 */
public final class ReadFilePartResponse extends SessionResponse {

    /** The bytes read. */
    private final byte[] data;

    /**
     * @param status the status
     * @param statusDescription its description
     * @param data the bytes read
     */
    public ReadFilePartResponse(int status, String statusDescription, byte[] data) {
        super(status, statusDescription);
        this.data = data;
    }

    /**
     * Reads a response key.
     *
     * @param key the response key
     */
    ReadFilePartResponse(DataKey key) {
        super(key);
        String text = key.getChildValue("data", "");
        this.data = Base64.getDecoder().decode(text);
    }

    /**
     * @return the bytes read
     */
    public final byte[] getData() {
        return this.data;
    }

    @Override
    protected void writeFields(DataKey key) {
        key.addChild(new DataKey("data", Base64.getEncoder().encodeToString(this.data)));
    }
}
