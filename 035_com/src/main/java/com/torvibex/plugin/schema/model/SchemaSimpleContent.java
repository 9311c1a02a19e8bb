package com.torvibex.plugin.schema.model;

import com.torvibex.plugin.wsc.util.XMLUtil;

import org.w3c.dom.Element;

/**
 * An xsd:simpleContent definition.
 */
public final class SchemaSimpleContent {
    /** SimpleContent element. */
    private Element element;

    /**
     * Creates a simple content.
     * @param element The xsd:simpleContent element.
     */
    public SchemaSimpleContent(final Element element) {
        this.element = element;
    }

    /**
     * Gets the extension.
     * @return The xsd:extension, or null.
     */
    public SchemaExtension getExtension() {
        Element child = XMLUtil.getChild(this.element, "extension");
        return (child == null) ? null : new SchemaExtension(child);
    }
}
