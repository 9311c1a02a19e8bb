package com.torvibex.plugin.wsc.model;

import org.w3c.dom.Element;

/**
 * This class defines the parameter nodes of an operation, common to OWS capabilities documents.
 */
public final class WSCParameter {
    /** Parameter element, or null when the document has none. */
    private Element element;
    /** Capabilities version. */
    private WSCVersion version;

    /**
     * Creates a parameter bean.
     * @param element Parameter element, or null.
     * @param version Capabilities version.
     */
    public WSCParameter(final Element element, final WSCVersion version) {
        this.element = element;
        this.version = version;
    }

    /**
     * Gets the parameter element.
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
