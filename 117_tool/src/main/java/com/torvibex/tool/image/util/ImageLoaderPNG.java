package com.torvibex.tool.image.util;

import com.torvibex.tool.image.RenderHints;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

/**
 * Decodes a PNG image held in a byte array.
 */
public final class ImageLoaderPNG extends ImageLoader {

    private final byte[] data;
    private final int offset;
    private final int length;

    /**
     * @param data the array holding the PNG data.
     * @param offset the start of the data.
     * @param length the length of the data.
     * @param bounds the image bounds.
     * @param hints the render hints, or null.
     */
    public ImageLoaderPNG(byte[] data, int offset, int length, Rectangle bounds, RenderHints hints) {
        super(bounds, hints);
        this.data = data;
        this.offset = offset;
        this.length = length;
    }

    @Override
    protected BufferedImage decode() throws Exception {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(data, offset, length));
        if (image == null) throw new RuntimeException("ImageLoaderPNG : Unable to decode " + length + " bytes");
        return image;
    }
}
