package com.torvibex.orbitx.kml.style;

import com.torvibex.orbitx.kml.ReadUtilities;
import com.torvibex.tool.XMLDocuments;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class LabelStyle extends ColorStyle {
	private Float scale;
	/**
	 * These two public fields are not written by serialize.
	 */
	public String _labelAttributeName;
	public String _labelAttributeSetName;
	/**
	 * Sets the scale of this label style.
	 */
	public LabelStyle scale(float scale){ this.scale = scale; return this; }
	
	public String getElementName(){ return "LabelStyle"; };
	@Override
	public Node serialize(Node parent) {
		Element me = (Element) super.serialize(parent);
		if(scale!=null) XMLDocuments.appendElement(me, "scale", ""+scale);
		return me;
	}
	
	@Override
	public void deserialize(Node node) throws Exception {
		super.deserialize(node);
		// A missing scale reads as 1 here, as it does in IconStyle.
		scale = ReadUtilities.readChildFloatValue(node, "scale", 1);
	}	
}
