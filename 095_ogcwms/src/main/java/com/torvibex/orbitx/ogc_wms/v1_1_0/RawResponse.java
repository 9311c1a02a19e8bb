package com.torvibex.orbitx.ogc_wms.v1_1_0;

import java.nio.charset.StandardCharsets;

/**
 * A reply of a WMS operation sent as it is, with its content type: an encoded map image or a
 * service exception report.
 */
public final class RawResponse {

    /** Content type of the reply. */
    private final String contentType;

    /** Bytes of the reply. */
    private final byte[] bytes;

    /**
     * Creates a reply of bytes.
     *
     * @param contentType
     *            Content type, such as "image/png"
     * @param bytes
     *            The bytes to send
     */
    public RawResponse(String contentType, byte[] bytes) {
        this.contentType = contentType;
        this.bytes = bytes;
    }

    /**
     * Creates a reply of text, sent as UTF-8.
     *
     * @param contentType
     *            Content type, such as "text/xml"
     * @param text
     *            The text to send
     */
    public RawResponse(String contentType, String text) {
        this(contentType, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns the content type of the reply.
     *
     * @return The content type
     */
    public String getContentType() {
        return contentType;
    }

    /**
     * Returns the bytes of the reply.
     *
     * @return The bytes
     */
    public byte[] getBytes() {
        return bytes;
    }
}
