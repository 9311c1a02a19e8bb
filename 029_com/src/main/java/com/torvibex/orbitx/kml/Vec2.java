/*
 * Holds a two-dimensional position with a unit for each axis, filled through create or through the
 * chained position and unit setters, and maps it to XML attributes. serialize appends a hotSpot
 * element to the parent and writes x, y, xunits and yunits as attributes on it. deserialize reads
 * the same four attribute names back from the given node.
 */
package com.torvibex.orbitx.kml;

import com.torvibex.tool.Numbers;
import com.torvibex.tool.XMLDocuments;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Vec2 extends DefaultKMLElement {
	
	/**
	 * Null until create, position or deserialize sets it; serialize writes the x and y attributes
	 * only when this is non-null.
	 */
	private Double x;
	private Double y;
	private Unit xUnits;
	private Unit yUnits;
	
	public Vec2() {
		super(null);
	}
	public static Vec2 create(double x,Unit xUnit,double y,Unit yUnit){
		Vec2 v2 = new Vec2();
		v2.x=x;
		v2.y=y;
		v2.xUnits=xUnit;
		v2.yUnits=yUnit;
		return v2;
	}
	
	public Vec2 position(double x,double y){
		this.x=x;
		this.y=y;
		return this;
		
	}
	
	public Vec2 unit(Unit xUnit,Unit yUnit){
		xUnits=xUnit;
		yUnits=yUnit;
		return this;
	}
	
	public String getElementNamespace() {
		return "http://www.opengis.net/kml/2.2";
	}
	public String getElementName() {
		return "Vec2";
	} 	
	@Override
	public Node serialize(Node parent) {
		Element eElement=XMLDocuments.appendElement(parent, "hotSpot", null);
		// Unit attributes are written only when xUnits is set; yunits is written only when yUnits
		// is set too.
		if (xUnits!=null){
			XMLDocuments.setAttributeValue(eElement, "xunits", xUnits.toString()+"");
			if (yUnits!=null)
				XMLDocuments.setAttributeValue(eElement, "yunits", yUnits.toString()+"");
		}
		if (x!=null){
			XMLDocuments.setAttributeValue(eElement, "x", x.toString()+"");
			XMLDocuments.setAttributeValue(eElement, "y", y.toString()+"");
		}
		return eElement;
	}	

	@Override
	public void deserialize(Node node) throws Exception {
		String sxUnit=XMLDocuments.getAttributeValue(node, "xunits", null);
		String syUnit=XMLDocuments.getAttributeValue(node, "yunits", null);
		// Both unit attributes must be present for either to be read; with only one of them,
		// neither field changes and earlier values remain.
		if(sxUnit!=null&&syUnit!=null){
			xUnits=Unit.valueOf(sxUnit);
			yUnits=Unit.valueOf(syUnit);
		}
		String sx=XMLDocuments.getAttributeValue(node, "x", null);
		String sy=XMLDocuments.getAttributeValue(node, "y", null);
		if(sx!=null&&sy!=null){
			// 0.0 is passed to Numbers.getDouble as the default for each coordinate.
			this.x=new Double(Numbers.getDouble(sx,0.0));
			this.y=new Double(Numbers.getDouble(sy,0.0));
		}
	}
}
