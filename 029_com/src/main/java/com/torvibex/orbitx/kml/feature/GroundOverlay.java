/*
 * Overlay that adds an altitude, an altitude mode and a LatLonBox. These are appended after the
 * Overlay and Feature children on serialize and read back after them on deserialize.
 */
package com.torvibex.orbitx.kml.feature;

import com.torvibex.orbitx.kml.AltitudeMode;
import com.torvibex.orbitx.kml.LatLonBox;
import com.torvibex.orbitx.kml.ReadUtilities;
import com.torvibex.tool.XMLDocuments;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class GroundOverlay extends Overlay{
	private Double altitude;
	private AltitudeMode altitudeMode;
	private LatLonBox latLonBox;
	public GroundOverlay altitude(double altitude){
		this.altitude=altitude;
		return this;
	}
	public GroundOverlay altitudeMode(AltitudeMode altitudeMode){
		this.altitudeMode=altitudeMode;
		return this;
	}
	public GroundOverlay latLonBox(LatLonBox box){
		this.latLonBox=box;
		return this;
	}
	@Override
	public String getElementName() {
		return "GroundOverlay";
	}
	@Override
	public Node serialize(Node parent) {
		// The cast relies on the superclass chain returning an Element from serialize.
		Element e=(Element) super.serialize(parent);
		if(altitude!=null){
			XMLDocuments.appendElement(e, "altitude", altitude+"");
		}
		if (altitudeMode!=null){
			XMLDocuments.appendElement(e, "altitudeMode", altitudeMode+"");
		}
		if (latLonBox!=null){
			latLonBox.serialize(e);
		}
		return e;
	}
	@Override
	public void deserialize(Node node) throws Exception {
		super.deserialize(node);
		// 0.0 is passed as the default for a missing altitude child.
		altitude=ReadUtilities.readChildDoubleValue(node, "altitude", 0.0);
		String amt=XMLDocuments.getChildValue(node, "altitudeMode",null);
		// When there is no altitudeMode child the field is not reassigned, so the previous mode
		// stays.
		if (amt!=null){
			altitudeMode=AltitudeMode.valueOf(amt);
		}
		// The LatLonBox is built from the child named LatLonBox, using LatLonBox's canonical class
		// name.
		latLonBox=(LatLonBox) ReadUtilities.readChild(node, LatLonBox.class.getCanonicalName(), "LatLonBox");		
	}
}
