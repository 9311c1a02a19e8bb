package com.torvibex.plugin.wsc.model;

import com.torvibex.plugin.wsc.util.XMLUtil;

import org.w3c.dom.Element;

/**
 * This class manages the extended capabilities node of the operations metadata.
 */
public final class WSCExtendedCapabilities {
    /** ExtendedCapabilities element. */
    private Element element;
    /** Capabilities version. */
    private WSCVersion version;

    /**
     * Creates an extended capabilities bean.
     * @param element ExtendedCapabilities element.
     * @param version Capabilities version.
     */
    public WSCExtendedCapabilities(final Element element, final WSCVersion version) {
        this.element = element;
        this.version = version;
    }

    /**
     * Finds a constraint by name.
     *
     * <p>
     * The extended content is vendor specific and may wrap its constraints, so the whole subtree is
     * searched, in document order.
     *
     * @param name Constraint name (case ignored).
     * @return The first constraint with that name, or null.
     */
    public WSCConstraint findConstraint(final String name) {
        Element found = findConstraint(this.element, name);
        return (found == null) ? null : new WSCConstraint(found, this.version);
    }

    /**
     * Searches a subtree for a Constraint element.
     */
    private static Element findConstraint(final Element parent, final String name) {
        for (Element child : XMLUtil.getAllChildren(parent)) {
            if (XMLUtil.sameName(child.getNodeName(), "Constraint")
                    && name.equalsIgnoreCase(XMLUtil.getAttribute(child, "name", ""))) {
                return child;
            }
            Element found = findConstraint(child, name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
