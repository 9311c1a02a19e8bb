/*
 * Models a KML StyleMap as a map from keys to style URLs, written as Pair elements that each hold
 * a key and a styleUrl child. normal and highlight store references to other selectors, and
 * deserialize adds the pairs it reads into the same map.
 */
package com.torvibex.orbitx.kml.styleselector;

import com.torvibex.tool.XMLDocuments;

import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class StyleMap extends StyleSelector{

    /**
     * Keys are unique, so calling normal or highlight twice keeps only the last reference.
     */
    private HashMap<String, String> pairs;

    public StyleMap() {
        pairs = new HashMap<String, String>();
    }
    
    
    public StyleMap normal(StyleSelector styleMap){
        // Stores "#" plus the selector's id, so an id of "red" becomes "#red".
        pairs.put("normal", "#"+styleMap.getId());
        return this;
    }
    
    public StyleMap highlight(StyleSelector styleMap){
        pairs.put("highlight", "#"+styleMap.getId());
        return this;
    }
    

    @Override
    public String getElementName() {
        return "StyleMap";
    }
    
        @Override
    public Node serialize(Node parent) {
        Element node = (Element) super.serialize(parent);
        // HashMap has no fixed iteration order, so the Pair elements may come out in any order.
        for (String s : pairs.keySet()) 
        {
            Element e = XMLDocuments.appendElement(node, "Pair",null);
            XMLDocuments.appendElement(e, "key", s);
            XMLDocuments.appendElement(e, "styleUrl", pairs.get(s));
        }
        return node;
    }

    @Override
    public void deserialize(Node node) throws Exception {
        super.deserialize(node);
        Node[] pairNodes = XMLDocuments.getChildren(node, "Pair");
        for(Node n : pairNodes){
           String key = XMLDocuments.getChildValue(n, "key", null);
           String styleUrl = XMLDocuments.getChildValue(n, "styleUrl", null);
           // Pairs that lack either child are skipped. Existing entries are not cleared first, and
           // a repeated key overwrites the earlier value.
           if(key != null && styleUrl != null){
               pairs.put(key, styleUrl);
           }
        }
    }
    
}
