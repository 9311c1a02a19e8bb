/*
 * A read-only view of a WFS feature result: an exception element, a feature count and the parsed
 * features.
 */
package com.torvibex.plugin.wfs.model;

import java.util.List;

import org.w3c.dom.Element;

public interface WFSFeatureCollection {
	
	public Element getException();
	
	public Integer getNumberOfFeatures();

	public List<WFSFeature> getFeatureMembers();
}
