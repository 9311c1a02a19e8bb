/*
 * Abstract feature adding a color, a draw order and an icon link on top of Feature. serialize
 * appends color, drawOrder and an Icon element with an href child after the Feature children.
 * deserialize reads them back and fills defaults where elements are absent. Chained setters and
 * plain getters and setters share the same fields.
 */
package com.torvibex.orbitx.kml.feature;

import com.torvibex.orbitx.kml.style.KMLColor;
import com.torvibex.tool.XMLDocuments;

import java.awt.Color;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class Overlay extends Feature{
	private Color color;
	private Integer drawOrder;
	private String iconUrl;
	
	public Overlay color(Color c){
		this.color=c;
		return this;
	}
	public Overlay drawOrder(Integer order){
		this.drawOrder=order;
		return this;
	}
	public Overlay iconUrl(String iconUrl){
		this.iconUrl=iconUrl;
		return this;
	}
	@Override
	public Node serialize(Node parent) {
		Element e=(Element) super.serialize(parent);
		if (color!=null){
			// KMLColor.toString converts the AWT color into the text written in the color element.
			XMLDocuments.appendElement(e, "color", KMLColor.toString(color));
		}
		if (drawOrder!=null){
			XMLDocuments.appendElement(e, "drawOrder", drawOrder+"");
		}
		if (iconUrl!=null){
			Element i=XMLDocuments.appendElement(e, "Icon", null);
			XMLDocuments.appendElement(i, "href", iconUrl);
		}
		return e;
	}
	@Override
	public void deserialize(Node node) throws Exception {
		super.deserialize(node);
		// The text ffffffff is used when the color child is missing, and Color.RED is passed to
		// KMLColor.parse as its fallback.
		color=KMLColor.parse(XMLDocuments.getChildValue(node, "color", "ffffffff"), Color.RED);
		// A missing drawOrder reads as 0; non-numeric text makes Integer.parseInt throw
		// NumberFormatException, which propagates out of deserialize.
		drawOrder=new Integer(Integer.parseInt(XMLDocuments.getChildValue(node, "drawOrder", "0")));
		Node n=XMLDocuments.getChild(node, "Icon");
		// iconUrl keeps its previous value when there is no Icon child; an Icon without an href
		// gives an empty string.
		if (n!=null){
			iconUrl=XMLDocuments.getChildValue(n, "href", "");
		}
	}	
	/**
	 * @param iconUrl the iconUrl to set
	 */
	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}
	/**
	 * @return the iconUrl
	 */
	public String getIconUrl() {
		return iconUrl;
	}
	/**
	 * @param drawOrder the drawOrder to set
	 */
	public void setDrawOrder(int drawOrder) {
		this.drawOrder = drawOrder;
	}
	/**
	 * @return the drawOrder
	 */
	public int getDrawOrder() {
		// A null drawOrder, as before any setter or deserialize has run, is reported as 0 instead
		// of failing on unboxing.
		return drawOrder==null?0:drawOrder;
	}
	/**
	 * @param color the color to set
	 */
	public void setColor(Color color) {
		this.color = color;
	}
	/**
	 * @return the color
	 */
	public Color getColor() {
		return color;
	}

}
