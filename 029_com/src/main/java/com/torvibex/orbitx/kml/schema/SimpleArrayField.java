/*
 * Declares one array-valued field of a schema by name, display name and type string, and places
 * the element itself in the extension namespace. Instances are built either by create or by
 * deserialize. Schema reads the name and type when it maps a field name to a type code.
 */
package com.torvibex.orbitx.kml.schema;

import com.torvibex.orbitx.kml.DefaultKMLElement;
import com.torvibex.tool.XMLDocuments;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SimpleArrayField extends DefaultKMLElement {

    private String name;
    private String displayName;
    private String type;

    public SimpleArrayField() {
        super(null);
    }

    /**
     * Sets the private fields directly, because the class has no setters.
     */
    public static SimpleArrayField create(String name, String displayName, String type) {
        SimpleArrayField ret = new SimpleArrayField();
        ret.name = name;
        ret.displayName = displayName;
        ret.type = type;
        return ret;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getType() {
        return type;
    }

    @Override
    public String getElementNamespace() {
        return "http://www.google.com/kml/ext/2.2";
    }

    @Override
    public String getElementName() {
        return "SimpleArrayField";
    }

    @Override
    public Node serialize(Node parent) {
        // name and type are written as attributes, and displayName as a child element.
        Element ret = (Element) super.serialize(parent);
        XMLDocuments.setAttributeValue(ret, "name", name);
        XMLDocuments.setAttributeValue(ret, "type", type);
        // The displayName child uses the core KML namespace, although the element itself is in the
        // extension namespace.
        XMLDocuments.appendElementNS(ret, "http://www.opengis.net/kml/2.2", "displayName", displayName);
        return ret;
    }

    @Override
    public void deserialize(Node node) throws Exception {
        super.deserialize(node);
        this.name = XMLDocuments.getAttributeValue(node, "name", null);
        this.type = XMLDocuments.getAttributeValue(node, "type", null);
        // displayName is read from a child element, matching how serialize writes it.
        this.displayName = XMLDocuments.getChildValue(node, "displayName", null);
    }

}
