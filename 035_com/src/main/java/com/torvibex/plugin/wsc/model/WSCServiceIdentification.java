package com.torvibex.plugin.wsc.model;

import org.w3c.dom.Element;

/**
 * This class defines the service identification node, common to OWS capabilities documents.
 */
public final class WSCServiceIdentification {
    /** ServiceIdentification element, or null when the document has none. */
    private Element element;
    /** Capabilities version. */
    private WSCVersion version;

    /**
     * Creates a service identification bean.
     * @param element ServiceIdentification element, or null.
     * @param version Capabilities version.
     */
    public WSCServiceIdentification(final Element element, final WSCVersion version) {
        this.element = element;
        this.version = version;
    }

    /**
     * Gets the service identification element.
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
