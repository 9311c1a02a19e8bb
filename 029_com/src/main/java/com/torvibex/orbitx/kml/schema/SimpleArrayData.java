/*
 * Represents a named array of string values in the gx extension namespace, written and read as a
 * sequence of value children. deserialize must run before serialize, because it is the only place
 * the value list is created.
 */
package com.torvibex.orbitx.kml.schema;

import com.torvibex.orbitx.kml.DefaultKMLElement;
import com.torvibex.tool.XMLDocuments;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SimpleArrayData extends DefaultKMLElement {

    private String name;
    private List<String> values;

    public SimpleArrayData() {
        super(null);
    }

    public String getName() {
        return name;
    }

    public List<String> getValues() {
        return values;
    }

    /**
     * Places this element in the KML extension namespace instead of the base class default.
     */
    @Override
    public String getElementNamespace() {
        return "http://www.google.com/kml/ext/2.2";
    }

    @Override
    public String getElementName() {
        return "SimpleArrayData";
    }

    @Override
    public Node serialize(Node parent) {
        Element ret = (Element)super.serialize(parent);
        XMLDocuments.setAttributeValue(ret, "name", name);
        for(String value : values){
            // Each value becomes its own value child in the extension namespace, in list order.
            XMLDocuments.appendElementNS(ret, "http://www.google.com/kml/ext/2.2", "value", value);
        }
        return ret;
    }

    @Override
    public void deserialize(Node element) throws Exception {
        super.deserialize(element);
        this.name = XMLDocuments.getAttributeValue(element, "name", null);
        this.values = new ArrayList<>();
        // Children named value are read in order and kept as raw strings, so parsing numbers is
        // left to the caller.
        Node[] children = XMLDocuments.getChildren(element, "value");
        for(Node child : children){
            values.add(XMLDocuments.getTextValue(child, null));
        }
    }

    
}
