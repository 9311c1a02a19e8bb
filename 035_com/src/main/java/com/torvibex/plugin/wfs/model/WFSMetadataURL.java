package com.torvibex.plugin.wfs.model;

import com.torvibex.plugin.wsc.model.WSCVersion;

import org.w3c.dom.Element;

/**
 * This class defines the metadata URL nodes of a WFS feature type.
 */
public final class WFSMetadataURL {
    /** MetadataURL element. */
    private Element element;
    /** WFS version. */
    private WSCVersion version;

    /**
     * Creates a metadata URL bean.
     * @param element MetadataURL element.
     * @param version WFS version.
     */
    public WFSMetadataURL(final Element element, final WSCVersion version) {
        this.element = element;
        this.version = version;
    }

    /**
     * Gets the metadata URL element.
     * @return The element.
     */
    public Element getElement() {
        return this.element;
    }

    /**
     * Gets the WFS version.
     * @return The version.
     */
    public WSCVersion getVersion() {
        return this.version;
    }
}
