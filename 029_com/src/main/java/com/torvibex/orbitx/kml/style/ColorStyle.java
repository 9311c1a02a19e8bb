/*
 * Base for the colour-bearing KML sub-styles. It holds an optional colour and colour mode and
 * writes them as the first children of an element whose name each subclass supplies through
 * getElementName. Subclasses call this serialize and deserialize first, then add or read their own
 * children after these.
 */
package com.torvibex.orbitx.kml.style;

import com.torvibex.tool.XMLDocuments;

import java.awt.Color;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class ColorStyle extends SubStyle {
	private Color color;
	private ColorMode colorMode;
	
	/**
	 * The color style constructor
	 */
	public ColorStyle() {}
	
	/**
	 * Sets the color for this style
	 * @param color
	 * @return
	 */
	public ColorStyle color(Color color){ this.color = color; return this; }
	
	/**
	 * Sets the color mode
	 * @param mode
	 * @return
	 */
	public ColorStyle colorMode(ColorMode mode){ this.colorMode = mode; return this; }
	
	public abstract String getElementName();
	
	@Override
	public Node serialize(Node parent) {
		Element me = XMLDocuments.appendElement(parent, getElementName(), null);
		
		if(color!=null) XMLDocuments.appendElement(me, "color", KMLColor.toString(color));
		if(colorMode!=null) XMLDocuments.appendElement(me, "colorMode", colorMode.toString());
		
		return me;
	}

	/**
	 * Deserialize a color style
	 */
	@Override
	public void deserialize(Node node) throws Exception {
		super.deserialize(node);
		String tmpColor;
		// The text is read as aabbggrr, so "ff0000ff" gives opaque red. Because null is the
		// fallback, text that fails to parse sets color to null.
		if((tmpColor = XMLDocuments.getChildValue(node, "color", null))!=null){
			color = KMLColor.parse(tmpColor,null);
		}
		String tmpMode;
		if((tmpMode = XMLDocuments.getChildValue(node, "colorMode", null))!=null){
			colorMode = parseColorMode(tmpMode.trim());
		}
	}
	
	/**
	 * Matches the two known mode names case-sensitively. Any other text returns null, which clears
	 * the mode.
	 */
	private static ColorMode parseColorMode(String value){
		for(ColorMode mode : new ColorMode[]{ColorMode.NORMAL, ColorMode.RANDOM}){
			if(mode.toString().equals(value)) return mode;
		}
		return null;
	}
	
	/**
	 * Maps each colour-style element name to its class's canonical name. Unlike SubStyle's map, it
	 * leaves out BalloonStyle and ListStyle.
	 */
	public static HashMap<String,String> getSubtypeMap2(){
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("IconStyle", IconStyle.class.getCanonicalName());
		map.put("LineStyle", LineStyle.class.getCanonicalName());
		map.put("PolyStyle", PolyStyle.class.getCanonicalName());
		map.put("LabelStyle", LabelStyle.class.getCanonicalName());
		
		return map;
	}
}
