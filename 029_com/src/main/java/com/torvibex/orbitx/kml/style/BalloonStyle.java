/*
 * Builds a KML BalloonStyle element from an optional background colour, text colour, text and
 * display mode, each set through a chained setter. serialize appends one child per set field in
 * that fixed order.
 */
package com.torvibex.orbitx.kml.style;

import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.message.Message;

import java.awt.Color;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class BalloonStyle extends SubStyle {
	private Color bgColor, textColor;
	private String text;
	private DisplayMode displayMode;
	
	public BalloonStyle bgColor(Color bgColor){ this.bgColor = bgColor; return this; }
	public BalloonStyle textColor(Color textColor){ this.textColor = textColor; return this; }
	public BalloonStyle text(String text){ this.text = text; return this; }
	public BalloonStyle displayMode(DisplayMode displayMode){ this.displayMode = displayMode; return this; }

	@Override
	public Node serialize(Node parent) {
		// The BalloonStyle element is appended even when no field is set, which gives an empty
		// element.
		Element me = XMLDocuments.appendElement(parent, "BalloonStyle", null);
		
		// KMLColor writes the colour in alpha, blue, green, red order.
		if(bgColor!=null) XMLDocuments.appendElement(me, "bgColor", KMLColor.toString(bgColor));
		if(textColor!=null) XMLDocuments.appendElement(me, "textColor", KMLColor.toString(textColor));		
		if(text!=null) XMLDocuments.appendElement(me, "text", text);
		if(displayMode!=null) XMLDocuments.appendElement(me, "displayMode", displayMode.toString());
		
		return me;
	}

	@Override
	public void deserialize(Node node) throws Exception {
	    Message.printWarning("BalloonStyle", "Deserialize not implemented.");
	}
}
