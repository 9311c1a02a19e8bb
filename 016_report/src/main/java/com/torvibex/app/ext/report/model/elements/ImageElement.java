package com.torvibex.app.ext.report.model.elements;

import java.util.Map;

/**
 * An image in a report: the encoded image bytes (PNG, JPEG...), the source it was read from and
 * an optional caption.
 */
public final class ImageElement extends ReportElement {

    private final byte[] data;
    private final String source;
    private final String caption;

    /**
     * Creates an image without caption.
     *
     * @param data       the encoded image; null when it could not be read
     * @param source     where the image comes from, e.g. the src of its tag
     * @param attributes its attributes; null means none
     */
    public ImageElement(byte[] data, String source, Map<String, String> attributes) {
        this(data, source, attributes, null);
    }

    /**
     * Creates an image with a caption.
     *
     * @param data       the encoded image; null when it could not be read
     * @param source     where the image comes from, e.g. the src of its tag
     * @param attributes its attributes; null means none
     * @param caption    the text shown under the image; null means none
     */
    public ImageElement(byte[] data, String source, Map<String, String> attributes, String caption) {
        super(attributes);
        this.data = data;
        this.source = source;
        this.caption = caption;
    }

    /**
     * Gets the encoded image.
     *
     * @return the image bytes, or null when the image could not be read
     */
    public byte[] getData() {
        return data;
    }

    /**
     * Gets the source of the image.
     *
     * @return the source
     */
    public String getSource() {
        return source;
    }

    /**
     * Gets the caption of the image.
     *
     * @return the caption, or null when it has none
     */
    public String getCaption() {
        return caption;
    }
}
