package com.torvibex.orbitx.uif.viewer.measure2.graphics;

import com.torvibex.orbit.core.render.symbol.image.ImageSymbol;

/**
 * A URL link of a measurement or annotation: the URL and the image symbol shown for it.
 */
public class MeasureUrlLink {

    private final String url;
    private final ImageSymbol imageSymbol;

    /**
     * @param url         The URL
     * @param imageSymbol The image symbol of the URL
     */
    public MeasureUrlLink(String url, ImageSymbol imageSymbol) {
        this.url = url;
        this.imageSymbol = imageSymbol;
    }

    /** @return the URL */
    public String getUrl() {
        return url;
    }

    /** @return the image symbol of the URL */
    public ImageSymbol getImageSymbol() {
        return imageSymbol;
    }
}
