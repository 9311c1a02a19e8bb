/*
 * Abstract base shared by Style and StyleMap. Each subclass supplies its own element name, and
 * serialization is passed straight through to DefaultKMLElement.
 */
package com.torvibex.orbitx.kml.styleselector;

import com.torvibex.orbitx.kml.DefaultKMLElement;

import java.util.HashMap;

import org.w3c.dom.Node;

public abstract class StyleSelector extends DefaultKMLElement{

    public StyleSelector() {
        super(null);
    }

    @Override
    public abstract String getElementName();

    @Override
    public Node serialize(Node parent){
        return super.serialize(parent);
    }
    
    @Override
    public void deserialize(Node node) throws Exception{
        super.deserialize(node);
    }

    
    /**
     * Maps each KML element name to the canonical class name of its handler. A new map is built on
     * every call, so callers may change it freely.
     */
    public static HashMap<String,String> getSubtypeMap(){
        HashMap<String, String> subtypes = new HashMap<String, String>();
        subtypes.put("Style", Style.class.getCanonicalName());
        subtypes.put("StyleMap", StyleMap.class.getCanonicalName());
        return subtypes;
    }
}
