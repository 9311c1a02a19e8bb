/*
 * Line style that adds a width to ColorStyle's colour fields.
 */
package com.torvibex.orbitx.kml.style;

import com.torvibex.tool.Numbers;
import com.torvibex.tool.XMLDocuments;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Specifies the color and width for lines. Optional wrapper element.
 */
public class LineStyle extends ColorStyle {
	private Float width;

	public LineStyle width(float width){ this.width = width; return this; }
	@Override
	public String getElementName(){ return "LineStyle"; }
	@Override
	public Node serialize(Node parent) {
		Element me = (Element) super.serialize(parent);
		if(width!=null) XMLDocuments.appendElement(me, "width", ""+width);
		return me;
	}
	
	@Override
	public void deserialize(Node node) throws Exception {
		super.deserialize(node);
		// A missing width element yields the empty string, which goes to Numbers.getFloat with 1
		// as its fallback. Since width is never null after this, a later serialize always writes
		// it.
		width = new Float(Numbers.getFloat(XMLDocuments.getChildValue(node, "width", ""),1f));
	}
}
