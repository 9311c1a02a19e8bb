/*
 * Declares one scalar field of a schema by name, display name and type string. Schema uses the
 * name and type to map a field name to a type code. Unlike SimpleArrayField, it keeps the base
 * class namespace and has no factory, so instances get their values only from deserialize.
 */
package com.torvibex.orbitx.kml.schema;

import com.torvibex.orbitx.kml.DefaultKMLElement;
import com.torvibex.tool.XMLDocuments;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SimpleField extends DefaultKMLElement {
    
    private String name;
    private String displayName;
    /**
     * bool 	    boolean
     * int 	        int
     * uint 	    unsigned int
     * short 	    short
     * ushort 	    unsigned short
     * float 	    float
     * double 	    double
     * string 	    string
     */
    private String type;
    
    public SimpleField() {
        super(null);
    }
    
    public String getName(){
        return name;
    }
    
    public String getType(){
        return type;
    }

    @Override
    public String getElementName() {
        return "SimpleField";
    }
    
    @Override
    public Node serialize(Node parent) {
        Element ret = (Element) super.serialize(parent);
        XMLDocuments.setAttributeValue(ret, "name", name);
        XMLDocuments.setAttributeValue(ret, "type", type);
        // displayName is written as a child element in the core KML namespace, while name and type
        // are attributes.
        XMLDocuments.appendElementNS(ret, "http://www.opengis.net/kml/2.2", "displayName", displayName);
        return ret;
    }

    @Override
    public void deserialize(Node node) throws Exception {
        super.deserialize(node);
        // A missing attribute leaves its field null, and Schema then treats a null type as code 8.
        this.name = XMLDocuments.getAttributeValue(node, "name", null);
        this.type = XMLDocuments.getAttributeValue(node, "type", null);
        this.displayName = XMLDocuments.getChildValue(node, "displayName", null);
    }
    
}
