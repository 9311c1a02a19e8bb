/*
 * Icon style that adds a scale, a heading, a nested Icon and a hot spot to ColorStyle's colour
 * fields. Null fields are left out when writing. Output order is colour, colour mode, scale,
 * heading, Icon, then hotSpot.
 */
package com.torvibex.orbitx.kml.style;

import com.torvibex.orbitx.kml.ReadUtilities;
import com.torvibex.orbitx.kml.Vec2;
import com.torvibex.tool.XMLDocuments;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class IconStyle extends ColorStyle {
	/**
	 * The fields are boxed so that null can mean unset; the float setters box their arguments.
	 */
	private Float scale, heading;
	private Icon icon;
	private Vec2 hotSpot;

	/**
	 * Sets the scale of this icon style.
	 */
	public IconStyle scale(float scale){ this.scale = new Float(scale); return this; }
	public IconStyle heading(float heading){ this.heading = new Float(heading); return this; }
	public IconStyle icon(Icon icon){ this.icon = icon; return this; }
	public IconStyle hotSpot(Vec2 hotSpot){ this.hotSpot = hotSpot; return this; }
	@Override
	public String getElementName() { return "IconStyle"; }
	
	@Override
	public Node serialize(Node parent) {
		Element me = (Element) super.serialize(parent);
		if(scale!=null) XMLDocuments.appendElement(me, "scale", ""+scale);
		if(heading!=null) XMLDocuments.appendElement(me, "heading", ""+heading);
		if(icon!=null) icon.serialize(me);
		if(hotSpot!=null) hotSpot.serialize(me);
		return me;
	}
	
	@Override
	public void deserialize(Node node) throws Exception {
		super.deserialize(node);
		// 1 is passed as the default for scale here, as LabelStyle does for its scale, and 0 for
		// heading.
		this.scale = ReadUtilities.readChildFloatValue(node, "scale", 1);
		this.heading = ReadUtilities.readChildFloatValue(node, "heading", 0);
		// The nested Icon and hotSpot are built through ReadUtilities from a class name and the
		// tag to look for, then cast to their types.
		this.icon = (Icon) ReadUtilities.readChild(node, Icon.class.getCanonicalName(), "Icon");
		this.hotSpot = (Vec2) ReadUtilities.readChild(node, Vec2.class.getCanonicalName(), "hotSpot");
	}	
}
