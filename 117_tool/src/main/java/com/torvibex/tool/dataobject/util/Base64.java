package com.torvibex.tool.dataobject.util;

/**
 * Base64 encoding and decoding (RFC 4648, standard alphabet with padding).
 */
public final class Base64 {
    private Base64() {
    }

    /**
     * Encodes bytes.
     * @param data the bytes
     * @return the Base64 text
     */
    public static StringBuffer toBase64(byte[] data) {
        return toBase64(data, 0, data.length);
    }

    /**
     * Encodes part of a byte array.
     * @param data the bytes
     * @param offset first byte
     * @param length byte count
     * @return the Base64 text
     */
    public static StringBuffer toBase64(byte[] data, int offset, int length) {
        byte[] part = new byte[length];
        System.arraycopy(data, offset, part, 0, length);
        return new StringBuffer(java.util.Base64.getEncoder().encodeToString(part));
    }

    /**
     * Decodes Base64 text; characters outside the Base64 alphabet, such as line breaks, are ignored.
     * @param text the Base64 text
     * @return the bytes
     */
    public static byte[] fromBase64(String text) {
        return java.util.Base64.getMimeDecoder().decode(text);
    }
}
