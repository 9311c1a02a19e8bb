package com.torvibex.plugin.wsc.model;

import com.torvibex.plugin.wsc.util.XMLUtil;

import org.w3c.dom.Element;

/**
 * This class manages the operations metadata node, common to OWS capabilities documents.
 */
public final class WSCOperationsMetadata {
    /** OperationsMetadata element, or null when the document has none. */
    private Element element;
    /** Capabilities version. */
    private WSCVersion version;

    /**
     * Creates an operations metadata bean.
     * @param element OperationsMetadata element, or null.
     * @param version Capabilities version.
     */
    public WSCOperationsMetadata(final Element element, final WSCVersion version) {
        this.element = element;
        this.version = version;
    }

    /**
     * Finds an operation by name.
     * @param name Operation name, such as "GetFeature" (case ignored).
     * @return The first operation with that name, or null.
     */
    public WSCOperation findOperation(final String name) {
        if (this.element == null) {
            return null;
        }
        for (Element operation : XMLUtil.getChildren(this.element, "Operation")) {
            if (name.equalsIgnoreCase(XMLUtil.getAttribute(operation, "name", ""))) {
                return new WSCOperation(operation, this.version);
            }
        }
        return null;
    }

    /**
     * Gets the extended capabilities.
     * @return The extended capabilities, or null when there are none.
     */
    public WSCExtendedCapabilities getExtendedCapabilities() {
        if (this.element == null) {
            return null;
        }
        Element extended = XMLUtil.getChild(this.element, "ExtendedCapabilities");
        return (extended == null) ? null : new WSCExtendedCapabilities(extended, this.version);
    }
}
