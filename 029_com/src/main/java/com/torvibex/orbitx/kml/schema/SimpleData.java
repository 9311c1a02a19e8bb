/*
 * Carries one named value of schema data: the name is an XML attribute and the value is the
 * element's own text content, and deserialize reads both back.
 */
package com.torvibex.orbitx.kml.schema;

import com.torvibex.orbitx.kml.DefaultKMLElement;
import com.torvibex.tool.XMLDocuments;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SimpleData extends DefaultKMLElement {

    private String name;
    private String value;

    public SimpleData() {
        super(null);
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String getElementName() {
        return "SimpleData";
    }

    @Override
    public Node serialize(Node parent) {
        Element ret = (Element) super.serialize(parent);
        XMLDocuments.setAttributeValue(ret, "name", name);
        // The value is written as the text of this element, not as a child element.
        XMLDocuments.setTextContent(ret, value);
        return ret;
    }

    @Override
    public void deserialize(Node node) throws Exception {
        super.deserialize(node);
        this.name = XMLDocuments.getAttributeValue(node, "name", null);
        // Reads the node's own value, the counterpart of setTextContent in serialize.
        this.value = XMLDocuments.getValue(node, null);
    }

}
