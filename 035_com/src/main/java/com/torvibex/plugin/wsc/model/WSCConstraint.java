package com.torvibex.plugin.wsc.model;

import com.torvibex.plugin.wsc.util.XMLUtil;

import org.w3c.dom.Element;

/**
 * This class manages the constraint nodes, common to OWS capabilities documents.
 */
public final class WSCConstraint {
    /** Constraint element. */
    private Element element;
    /** Capabilities version. */
    private WSCVersion version;

    /**
     * Creates a constraint bean.
     * @param element Constraint element.
     * @param version Capabilities version.
     */
    public WSCConstraint(final Element element, final WSCVersion version) {
        this.element = element;
        this.version = version;
    }

    /**
     * Gets the constraint value: its DefaultValue, else its first Value, directly or under
     * AllowedValues.
     * @return The trimmed value, or null when the constraint has none.
     */
    public String getValue() {
        String value = XMLUtil.getChildValue(this.element, "DefaultValue");
        if (value == null) {
            value = XMLUtil.getChildValue(this.element, "Value");
        }
        if (value == null) {
            Element allowed = XMLUtil.getChild(this.element, "AllowedValues");
            if (allowed != null) {
                value = XMLUtil.getChildValue(allowed, "Value");
            }
        }
        return value;
    }
}
