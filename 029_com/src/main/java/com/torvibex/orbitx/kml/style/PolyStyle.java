/*
 * Polygon style that adds fill and outline flags to ColorStyle's colour fields.
 */
package com.torvibex.orbitx.kml.style;

import com.torvibex.orbitx.kml.ReadUtilities;
import com.torvibex.tool.XMLDocuments;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class PolyStyle extends ColorStyle {
	/**
	 * The flags are boxed so that null means unset and is left out on output. A set flag is
	 * written as the text true or false.
	 */
	private Boolean fill, outline;
	
	public PolyStyle fill(boolean fill){ this.fill = fill; return this; }
	public PolyStyle outline(boolean outline){ this.outline = outline; return this; }
	@Override
	public String getElementName() { return "PolyStyle"; }
	@Override
	public Node serialize(Node parent) {
		Element me = (Element) super.serialize(parent);
		
		if(fill!=null) XMLDocuments.appendElement(me, "fill", ""+fill);
		if(outline!=null) XMLDocuments.appendElement(me, "outline", ""+outline);
		
		return me;
	}
	
	@Override
	public void deserialize(Node node) throws Exception {
		super.deserialize(node);
		// A missing child stays null (unset); unparseable text reads as KML's default, true.
		fill = ReadUtilities.readChildBooleanValue(node, "fill", true);
		outline = ReadUtilities.readChildBooleanValue(node, "outline", true);
	}
}
