package com.torvibex.plugin.schema.model;

import com.torvibex.plugin.wsc.util.XMLUtil;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * An xsd:sequence compositor: the element declarations of a type, in order.
 */
public final class SchemaSequence {
    /** Element declarations. */
    private List<SchemaElement> elements;

    /**
     * Creates a sequence.
     * @param element The xsd:sequence element.
     */
    public SchemaSequence(final Element element) {
        this.elements = new ArrayList<SchemaElement>();
        for (Element child : XMLUtil.getChildren(element, "element")) {
            this.elements.add(new SchemaElement(child));
        }
    }

    /**
     * Creates a sequence from declarations.
     * @param elements Element declarations.
     */
    SchemaSequence(final List<SchemaElement> elements) {
        this.elements = elements;
    }

    /**
     * Gets the element declarations.
     * @return The declarations, in order.
     */
    public SchemaElement[] getElements() {
        return this.elements.toArray(new SchemaElement[0]);
    }
}
