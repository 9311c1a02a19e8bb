package com.torvibex.app.ext.photolocator.util.kml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Base of the KML writer: every element of a KML file adds itself, with its children, under a DOM
 * node (OGC KML 2.2).
 */
public abstract class KMLObject {

    /** The namespace of KML 2.2. */
    public static final String NAMESPACE = "http://www.opengis.net/kml/2.2";

    /**
     * Adds this element (and its children) under a node.
     *
     * @param parent The parent node (a document for the root element).
     * @return The element added.
     */
    public abstract Element addToNode(Node parent);

    /**
     * Appends a KML element, with a text when the value is not null.
     *
     * @param parent The parent node.
     * @param name   The element name.
     * @param value  The text, or null for none.
     * @return The element.
     */
    protected static Element append(Node parent, String name, String value) {
        Document doc = (parent instanceof Document) ? (Document) parent : parent.getOwnerDocument();
        Element element = doc.createElementNS(NAMESPACE, name);
        parent.appendChild(element);
        if (value != null) {
            element.appendChild(doc.createTextNode(value));
        }
        return element;
    }

    /**
     * Writes a number the way KML reads it (no exponent for ordinary values).
     *
     * @param value The value.
     * @return The text.
     */
    protected static String number(double value) {
        if (value == Math.rint(value) && Math.abs(value) < 1e15) {
            return Long.toString((long) value);
        }
        return Double.toString(value);
    }
}
