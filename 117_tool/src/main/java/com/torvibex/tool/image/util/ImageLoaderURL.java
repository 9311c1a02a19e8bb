package com.torvibex.tool.image.util;

import com.torvibex.tool.image.RenderHints;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.URL;

import javax.imageio.ImageIO;

/**
 * Downloads and decodes an image from a URL.
 */
public final class ImageLoaderURL extends ImageLoader {

    private final String url;

    /**
     * @param url the image URL.
     * @param bounds the image bounds.
     * @param hints the render hints, or null.
     */
    public ImageLoaderURL(String url, Rectangle bounds, RenderHints hints) {
        super(bounds, hints);
        this.url = url;
    }

    /**
     * @return the image URL.
     */
    public String getURL() {
        return url;
    }

    @Override
    protected BufferedImage decode() throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            BufferedImage image = ImageIO.read(in);
            if (image == null) throw new RuntimeException("ImageLoaderURL : Unable to decode the image of '" + url + "'");
            return image;
        }
    }
}
