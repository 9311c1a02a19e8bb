/*
 * Abstract base for KML view elements; its subtype map links element names to class names and
 * lists only LookAt.
 */
package com.torvibex.orbitx.kml.view;

import com.torvibex.orbitx.kml.DefaultKMLElement;

import java.util.HashMap;

public abstract class AbstractView extends DefaultKMLElement{

    public AbstractView() {
        super(null);
    }
    
    public static HashMap<String,String> getSubtypeMap(){
        HashMap<String, String> subtypes = new HashMap<String, String>();
        subtypes.put("LookAt", LookAt.class.getCanonicalName());
        return subtypes;
    }
}
