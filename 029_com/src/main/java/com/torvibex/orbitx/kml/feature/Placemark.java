/*
 * Feature carrying one geometry, written after the Feature children on serialize. deserialize
 * picks the geometry child through Geometry.getSubtypeMap, so the stored object has the subtype
 * that matches the element read.
 */
package com.torvibex.orbitx.kml.feature;

import com.torvibex.orbitx.kml.ReadUtilities;
import com.torvibex.orbitx.kml.geometry.Geometry;

import org.w3c.dom.Node;

public class Placemark extends Feature{
	private Geometry geometry;
	
	/**
	 * Static shortcut equal to new Placemark().geometry(geometry).
	 */
	public static Placemark createFromGeometry(Geometry geometry){
		Placemark placemark=new Placemark();
		placemark.geometry=geometry;
		return placemark;
	}
	
	public Placemark geometry(Geometry geometry){
		this.geometry=geometry;
		return this;
	}
	
	public Geometry getGeometry(){
		return geometry;
	}
	@Override
	public String getElementName() {
		return "Placemark";
	}
	@Override
	public Node serialize(Node parent) {
		Node child=super.serialize(parent);
		if(geometry!=null){
			geometry.serialize(child);
		}		
		return child;
	}
	@Override
	public void deserialize(Node node) throws Exception {
		super.deserialize(node);
		// Assigned on every read, overwriting any geometry set before.
		geometry=(Geometry) ReadUtilities.readChildMap(node, Geometry.getSubtypeMap());		
	}
}
