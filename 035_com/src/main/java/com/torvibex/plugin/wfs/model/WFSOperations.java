package com.torvibex.plugin.wfs.model;

import com.torvibex.plugin.wsc.model.WSCVersion;

import org.w3c.dom.Element;

/**
 * This class defines the operations node of a WFS feature type list or feature type.
 */
public final class WFSOperations {
    /** Operations element. */
    private Element element;
    /** WFS version. */
    private WSCVersion version;

    /**
     * Creates a operations bean.
     * @param element Operations element.
     * @param version WFS version.
     */
    public WFSOperations(final Element element, final WSCVersion version) {
        this.element = element;
        this.version = version;
    }

    /**
     * Gets the operations element.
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
