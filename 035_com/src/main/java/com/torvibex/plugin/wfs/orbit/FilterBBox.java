/*
 * Writes a bounding-box filter as a BBOX element in the filter namespace of the requested WFS
 * version. The element holds an optional PropertyName followed by a gml:Envelope. Corners are
 * written in x y order, or in y x order when the CRS preferences report the parsed CRS as having
 * reversed axes.
 */
package com.torvibex.plugin.wfs.orbit;

import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.plugin.schema.model.SchemaElement;
import com.torvibex.plugin.wsc.model.WSCVersion;
import com.torvibex.plugin.wsc.util.CRSPreferences;
import com.torvibex.plugin.wsc.util.CRSUtil;
import com.torvibex.plugin.wsc.util.NamespaceUtil;
import com.torvibex.plugin.wsc.util.XMLUtil;
import com.torvibex.tool.message.Message;

import org.w3c.dom.Element;

public final class FilterBBox extends Filter {
	private String srsName;
	private SpatialBounds bbox;
	private SchemaElement spatialProperty;
	
	public FilterBBox(SchemaElement spatialProperty, String srsName, SpatialBounds bbox) {
		this.spatialProperty = spatialProperty;
		this.srsName = srsName;
		this.bbox = bbox;
	}

	@Override
	public final void addToXML(Element target, CRSPreferences crsPreferences, WSCVersion version) {
		
		String filterURI = NamespaceUtil.getFilterNamespaceURIForWFSVersion(version);
		String filterPrefix = NamespaceUtil.getFilterNamespacePrefixForWFSVersion(version);
		String gmlURI = NamespaceUtil.getGMLNamespaceURIForWFSVersion(version);
		
		String crs = CRSUtil.parseOrbitCRS(this.srsName);
		
		boolean reverseAxis = false;
		
		// Only a Boolean.TRUE result reverses the axes. A false or null result, or null
		// preferences, keep x y order.
		if (crsPreferences != null) reverseAxis = crsPreferences.isAxisOrderReversed(crs) == Boolean.TRUE;
		
		
		Message.print("FilterBBox", "Swap axis? " + reverseAxis);
		Element bboxEl = XMLUtil.appendElementNS(target, filterURI, filterPrefix + "BBOX", null);
		
		// Without a spatial property, BBOX holds only the envelope.
		if (this.spatialProperty != null) {
			XMLUtil.appendElementNS(bboxEl, filterURI, filterPrefix + "PropertyName", this.spatialProperty.getName());
		}
		
			Element geomEl;
		
			geomEl = XMLUtil.appendElementNS(bboxEl, gmlURI, "gml:Envelope", null);
			// srsName is written exactly as stored; the parsed form is used only for the
			// axis-order lookup.
			geomEl.setAttribute("srsName", this.srsName);
			
			if (reverseAxis) {
				
				// Reversed order puts Y first: with minX 5 and minY 50, lowerCorner lists 50
				// before 5.
				XMLUtil.appendElementNS(geomEl, gmlURI, "gml:lowerCorner", this.bbox.getMinY() + " " + this.bbox.getMinX());
				XMLUtil.appendElementNS(geomEl, gmlURI, "gml:upperCorner", this.bbox.getMaxY() + " " + this.bbox.getMaxX());
			} else {
			
				XMLUtil.appendElementNS(geomEl, gmlURI, "gml:lowerCorner", this.bbox.getMinX() + " " + this.bbox.getMinY());
				XMLUtil.appendElementNS(geomEl, gmlURI, "gml:upperCorner", this.bbox.getMaxX() + " " + this.bbox.getMaxY());
			}
	}
	
	@Override
	public final String toString() {
		return "[FilterBBox:crs=" + this.srsName + ",bbox=" + this.bbox + ",spatialProperty=" + this.spatialProperty + "]";
	}

}
