package com.torvibex.plugin.ogc.model;

import com.torvibex.plugin.wsc.model.WSCVersion;

import org.w3c.dom.Element;

/**
 * This class defines the filter capabilities node of a WFS capabilities document.
 */
public final class OGCFilterCapabilities {
    /** Filter capabilities element, or null when the document has none. */
    private Element element;
    /** Capabilities version. */
    private WSCVersion version;

    /**
     * Creates a filter capabilities bean.
     * @param element Filter capabilities element, or null.
     * @param version Capabilities version.
     */
    public OGCFilterCapabilities(final Element element, final WSCVersion version) {
        this.element = element;
        this.version = version;
    }

    /**
     * Gets the filter capabilities element.
     * @return The element, or null.
     */
    public Element getElement() {
        return this.element;
    }

    /**
     * Gets the capabilities version.
     * @return The version.
     */
    public WSCVersion getVersion() {
        return this.version;
    }
}
