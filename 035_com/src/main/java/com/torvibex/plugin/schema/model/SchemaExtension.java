package com.torvibex.plugin.schema.model;

import com.torvibex.plugin.wsc.util.XMLUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Element;

/**
 * An xsd:extension of a base type.
 */
public final class SchemaExtension {
    /** Extension element. */
    private Element element;

    /** Declarations inherited from the base type, once resolved. */
    private List<SchemaElement> inherited;

    /**
     * Creates an extension.
     * @param element The xsd:extension element.
     */
    public SchemaExtension(final Element element) {
        this.element = element;
        this.inherited = new ArrayList<SchemaElement>();
    }

    /**
     * Gets the value of the "base" attribute.
     * @return The base type name, or null.
     */
    public String getBase() {
        return XMLUtil.getAttribute(this.element, "base", null);
    }

    /**
     * Reads the declarations of the base type when the schema defines it (its own sequence and,
     * in turn, those of its own base), so that the sequence lists the inherited declarations
     * first. A base outside the schema, such as gml:AbstractFeatureType, adds nothing.
     * @param schema Schema holding the global types.
     */
    public void resolveBase(final Schema schema) {
        this.inherited.clear();
        SchemaComplexType base = schema.findComplexType(getBase());
        if (base == null) {
            return;
        }
        SchemaSequence sequence = base.getSequence();
        SchemaComplexContent content = base.getComplexContent();
        SchemaExtension extension = (content != null) ? content.getExtension() : null;
        if (extension != null) {
            extension.resolveBase(schema);
            sequence = extension.getSequence();
        }
        if (sequence != null) {
            this.inherited.addAll(Arrays.asList(sequence.getElements()));
        }
    }

    /**
     * Gets the sequence: the inherited declarations, if resolved, then this extension's own.
     * @return The sequence, or null when there are no declarations.
     */
    public SchemaSequence getSequence() {
        Element child = XMLUtil.getChild(this.element, "sequence");
        if (this.inherited.isEmpty()) {
            return (child == null) ? null : new SchemaSequence(child);
        }
        List<SchemaElement> elements = new ArrayList<SchemaElement>(this.inherited);
        if (child != null) {
            elements.addAll(Arrays.asList(new SchemaSequence(child).getElements()));
        }
        return new SchemaSequence(elements);
    }
}
