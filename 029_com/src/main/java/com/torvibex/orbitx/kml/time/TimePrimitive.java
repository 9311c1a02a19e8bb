/*
 * Abstract base for KML time elements; its subtype map ties element names to class names and lists
 * only TimeStamp.
 */
package com.torvibex.orbitx.kml.time;

import com.torvibex.orbitx.kml.DefaultKMLElement;

import java.util.HashMap;

public abstract class TimePrimitive extends DefaultKMLElement{

    public TimePrimitive() {
        super(null);
    }
    
    public static HashMap<String,String> getSubtypeMap(){
        HashMap<String, String> subtypes = new HashMap<String, String>();
        subtypes.put("TimeStamp", TimeStamp.class.getCanonicalName());
        return subtypes;
    }
}
