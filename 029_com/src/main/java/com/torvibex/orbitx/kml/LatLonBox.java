/*
 * Box of five optional numeric bounds, each written and read as a named child element; bounds left
 * null are skipped on write.
 */
package com.torvibex.orbitx.kml;

import com.torvibex.tool.XMLDocuments;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class LatLonBox extends DefaultKMLElement {
	/**
	 * The bounds are boxed doubles so that an unset bound stays null rather than becoming 0.0.
	 */
	private Double north;
	private Double south;
	private Double east;
	private Double west;
	private Double rotation;
	
	public LatLonBox() {
		super(null);
	}
	

	public LatLonBox north(double value) {
		this.north=value;
		return this;
	}
	
	public LatLonBox south(double value) {
		this.south=value;
		return this;
	}
	
	public LatLonBox east(double value) {
		this.east=value;
		return this;
	}
	

	public LatLonBox west(double value) {
		this.west=value;
		return this;
	}
	
	public LatLonBox rotation(double value) {
		this.rotation=value;
		return this;
	}

	public Node serialize (Node node) {
		// Creates the element itself rather than going through the base serializer, so no id
		// attribute is written.
		Element elt=XMLDocuments.appendElement(node,"LatLonBox",null);
		// A set value such as 45.0 is written as the text "45.0" by string concatenation.
		if(this.north!=null) XMLDocuments.appendElement(elt, "north", ""+this.north);
		if(this.south!=null) XMLDocuments.appendElement(elt, "south", ""+this.south);
		if(this.east!=null) XMLDocuments.appendElement(elt, "east", ""+this.east);
		if(this.west!=null) XMLDocuments.appendElement(elt, "west", ""+this.west);
		if(this.rotation!=null) XMLDocuments.appendElement(elt, "rotation", ""+this.rotation);
		
		return elt;
	}
	
	public void deserialize(Node node) throws Exception {
		// A missing child leaves the field null; 0.0 is only the fallback handed to
		// Numbers.getDouble when the child's text is present.
		this.north=ReadUtilities.readChildDoubleValue(node, "north", 0.0);
		this.south=ReadUtilities.readChildDoubleValue(node, "south", 0.0);
		this.east=ReadUtilities.readChildDoubleValue(node, "east", 0.0);
		this.west=ReadUtilities.readChildDoubleValue(node, "west", 0.0);
		this.rotation=ReadUtilities.readChildDoubleValue(node, "rotation", 0.0);
	}
}
