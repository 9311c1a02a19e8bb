package com.torvibex.orbitx.ogc_wms.v1_1_0;

import java.awt.image.BufferedImage;

/**
 * A reply of a WMS operation that is an image, encoded in its format when it is sent.
 */
public final class ImageResponse {

    /** The image. */
    private final BufferedImage image;

    /** Image format, such as "png" or "jpeg". */
    private final String format;

    /** Encoding quality [0..100]. */
    private final double quality;

    /**
     * Creates an image reply.
     *
     * @param image
     *            The image
     * @param format
     *            Image format, such as "png" or "jpeg"
     * @param quality
     *            Encoding quality [0..100], used by lossy formats
     */
    public ImageResponse(BufferedImage image, String format, double quality) {
        this.image = image;
        this.format = format;
        this.quality = quality;
    }

    /**
     * Returns the image.
     *
     * @return The image
     */
    public BufferedImage getImage() {
        return image;
    }

    /**
     * Returns the image format.
     *
     * @return The format
     */
    public String getFormat() {
        return format;
    }

    /**
     * Returns the encoding quality.
     *
     * @return The quality [0..100]
     */
    public double getQuality() {
        return quality;
    }
}
