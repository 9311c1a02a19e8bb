package com.torvibex.plugin.schema.model;

import com.torvibex.plugin.wsc.util.XMLUtil;

import org.w3c.dom.Element;

/**
 * A node of an XML schema, such as an xsd:element declaration or one of its nested definitions
 * (xsd:simpleType, xsd:restriction).
 */
public final class SchemaElement {
    /** Schema node; replaced by the referenced declaration once a ref is resolved. */
    private Element element;

    /**
     * Creates a schema element.
     * @param element The schema node.
     */
    public SchemaElement(final Element element) {
        this.element = element;
    }

    /**
     * Gets the value of the "name" attribute.
     * @return The name, or null.
     */
    public String getName() {
        return XMLUtil.getAttribute(this.element, "name", null);
    }

    /**
     * Gets the value of the "type" attribute, such as "gml:PointPropertyType".
     * @return The type, or "" for a declaration with an inline type.
     */
    public String getType() {
        return XMLUtil.getAttribute(this.element, "type", "");
    }

    /**
     * Gets the value of the "ref" attribute.
     * @return The referenced name, or null.
     */
    public String getRef() {
        return XMLUtil.getAttribute(this.element, "ref", null);
    }

    /**
     * Gets an attribute value.
     * @param name Attribute name, such as "base".
     * @return The value, or null.
     */
    public String getAttribute(final String name) {
        return XMLUtil.getAttribute(this.element, name, null);
    }

    /**
     * Gets the first nested definition of a kind.
     * @param name Kind, such as "simpleType" (prefix ignored).
     * @return The nested definition, or null.
     */
    public SchemaElement getChild(final String name) {
        Element child = XMLUtil.getChild(this.element, name);
        return (child == null) ? null : new SchemaElement(child);
    }

    /**
     * Replaces a reference (ref="ns:name") by the global element it names, so that the name and
     * type are those of the declaration. Does nothing without a ref or when the declaration is not
     * found.
     * @param schema Schema holding the global elements.
     */
    public void resolveRef(final Schema schema) {
        String ref = getRef();
        if (ref == null) {
            return;
        }
        SchemaElement declaration = schema.findElement(ref);
        if (declaration != null) {
            this.element = declaration.element;
        }
    }
}
