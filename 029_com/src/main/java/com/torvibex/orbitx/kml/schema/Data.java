/*
 * Models a KML Data element: a named, untyped value with an optional display name. Fluent setters
 * let callers build one in a chain, serialize writes only the parts that are set, and deserialize
 * reads them back after the base class has handled its own content.
 */
package com.torvibex.orbitx.kml.schema;

import com.torvibex.orbitx.kml.DefaultKMLElement;
import com.torvibex.tool.XMLDocuments;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Data extends DefaultKMLElement {

    private String name;
    private String displayName;
    private String value;

    /**
     * Passes null to the base constructor, then sets each field through its fluent setter.
     */
    public Data(String name, String displayName, String value) {
        super(null);
        name(name);
        displayName(displayName);
        value(value);
    }
    
    public String getName(){
        return name;
    }
    
    /**
     * Returns this so that calls can be chained, as the constructor does.
     */
    public Data name(String name){
        this.name = name;
        return this;
    }
    
    public String getDisplayName(){
        return displayName;
    }
    
    public Data displayName(String displayName){
        this.displayName = displayName;
        return this;
    }
    
    public String getValue(){
        return value;
    }
    
    public Data value(String value){
        this.value = value;
        return this;
    }
    
    @Override
    public String getElementName() {
        return "Data";
    }

    @Override
    public Node serialize(Node parent) {
        // The base class creates the element under parent, and the fields below are added to that
        // returned node.
        Node ret = super.serialize(parent);
        if(this.name != null){
            XMLDocuments.setAttributeValue((Element)ret, "name", name);
        }
        if(this.value != null){
            // Value is written before displayName, so in the output the value child comes first.
            XMLDocuments.appendElement(ret, "value", this.value);
        }
        if(this.displayName != null){
            XMLDocuments.appendElement(ret, "displayName", this.displayName);
        }
        return ret;
    }

    @Override
    public void deserialize(Node node) throws Exception {
        super.deserialize(node);
        // A missing attribute or child element sets the matching field to null, replacing any
        // earlier value.
        this.name = XMLDocuments.getAttributeValue(node, "name", null);
        this.displayName = XMLDocuments.getChildValue(node, "displayName", null);
        this.value = XMLDocuments.getChildValue(node, "value", null);
    }
    
}
