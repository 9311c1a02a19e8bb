package com.torvibex.orbitx.kml.style;

import com.torvibex.orbitx.kml.DefaultKMLElement;

import java.util.HashMap;

/**
 * A base class for KML elements which are designed to be used only as sub-styles.
 */
public abstract class SubStyle extends DefaultKMLElement {

	/**
	 * Style subtype abstract constructor
	 */
	public SubStyle() {
		// Every sub-style passes null to DefaultKMLElement.
		super(null);
	}
	
	/**
	 * Element name to class name for all six sub-styles, including BalloonStyle and ListStyle,
	 * which getSubtypeMap2 leaves out. Each call returns a fresh map.
	 */
	public static HashMap<String,String> getSubtypeMap(){
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("BalloonStyle", BalloonStyle.class.getCanonicalName());
		map.put("ListStyle", ListStyle.class.getCanonicalName());
		map.put("IconStyle", IconStyle.class.getCanonicalName());
		map.put("LabelStyle", LabelStyle.class.getCanonicalName());
		map.put("LineStyle", LineStyle.class.getCanonicalName());
		map.put("PolyStyle", PolyStyle.class.getCanonicalName());
		
		return map;
	}
}
