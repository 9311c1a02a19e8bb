package com.torvibex.app.ext.publisher.util;

/**
 * Raw response.
 */
public final class RawResponse {

    // Content type
    private String contentType;

    // Bytes
    private byte[] bytes;

    /**
     * Constructor.
     *
     * @param contentType Content type.
     * @param bytes       Bytes.
     */
    public RawResponse(String contentType, byte[] bytes) {
        this.contentType = contentType;
        this.bytes = bytes;
    }

    public final String getContentType() {
        return contentType;
    }

    public final byte[] getBytes() {
        return bytes;
    }

}
