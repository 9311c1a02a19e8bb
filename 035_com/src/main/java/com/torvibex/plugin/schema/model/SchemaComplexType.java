package com.torvibex.plugin.schema.model;

import com.torvibex.plugin.wsc.util.XMLUtil;

import org.w3c.dom.Element;

/**
 * An xsd:complexType definition.
 */
public final class SchemaComplexType {
    /** ComplexType element. */
    private Element element;

    /**
     * Creates a complex type.
     * @param element The xsd:complexType element.
     */
    public SchemaComplexType(final Element element) {
        this.element = element;
    }

    /**
     * Gets the sequence compositor.
     * @return The xsd:sequence, or null.
     */
    public SchemaSequence getSequence() {
        Element child = XMLUtil.getChild(this.element, "sequence");
        return (child == null) ? null : new SchemaSequence(child);
    }

    /**
     * Gets the complex content.
     * @return The xsd:complexContent, or null.
     */
    public SchemaComplexContent getComplexContent() {
        Element child = XMLUtil.getChild(this.element, "complexContent");
        return (child == null) ? null : new SchemaComplexContent(child);
    }

    /**
     * Gets the simple content.
     * @return The xsd:simpleContent, or null.
     */
    public SchemaSimpleContent getSimpleContent() {
        Element child = XMLUtil.getChild(this.element, "simpleContent");
        return (child == null) ? null : new SchemaSimpleContent(child);
    }
}
