package com.torvibex.app.ext.publisher.util;

import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.images.WrapperBufferedImage;
import com.torvibex.tool.image.images.WrapperIntArray;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.Properties;

/**
 * Image response.
 */
public final class ImageResponse {

    // Image
    private StandardImage image;

    // Format
    private String format;

    // Qual
    private int quality;

    // BG
    private Color background;

    // HTTP response header fields
    private Properties responseHeaderFields;

    /**
     * Constructor.
     *
     * @param image      Buffered image.
     * @param format     Format.
     * @param quality    Quality.
     * @param background Background color.
     */
    public ImageResponse(BufferedImage image, String format, int quality, Color background) {
        this.image = new WrapperBufferedImage(image);
        this.format = format;
        this.quality = quality;
        this.background = background;
    }

    /**
     * Constructor.
     *
     * @param image  Buffered image.
     * @param format Format.
     * @param quality   Quality.
     */
    public ImageResponse(BufferedImage image, String format, int quality) {
        this(image, format, quality, new Color(0, 0, 0, 0));
    }

    /**
     * Constructor.
     *
     * @param data       Pixel array.
     * @param width      Image width.
     * @param height     Image height.
     * @param format     Format.
     * @param quality    Quality.
     * @param background Background color.
     */
    public ImageResponse(int[] data, int width, int height, String format, int quality, Color background) {
        this.image = new WrapperIntArray(data, width, height);
        this.format = format;
        this.quality = quality;
        this.background = background;
    }

    public final StandardImage getImage() {
        return image;
    }

    public final String getFormat() {
        return format;
    }

    public final int getQuality() {
        return quality;
    }

    public final Color getBackground() {
        return background;
    }

    public final Properties getResponseHeaderFields() {
        return responseHeaderFields;
    }

    public final void setResponseHeaderFields(Properties responseHeaderFields) {
        this.responseHeaderFields = responseHeaderFields;
    }

}
