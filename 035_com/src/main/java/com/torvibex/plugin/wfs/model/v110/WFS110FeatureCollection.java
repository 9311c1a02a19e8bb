/*
 * Wraps a WFS 1.1.0 FeatureCollection element and reads its attributes and features from the DOM
 * on every call, with no caching. getFeatureMembers collects features from the featureMember
 * wrappers and also from a featureMembers container.
 */
package com.torvibex.plugin.wfs.model.v110;

import com.torvibex.plugin.wfs.model.WFSFeature;
import com.torvibex.plugin.wfs.model.WFSFeatureCollection;
import com.torvibex.plugin.wsc.util.XMLUtil;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public final class WFS110FeatureCollection implements WFSFeatureCollection {
	
	private Element element;

	public WFS110FeatureCollection(Element element) {
		this.element = element;
	}
	
	
	public final Element getElement() { return this.element; }
	
    @Override
    public final Element getException() { return XMLUtil.getChild(this.element,"Exception"); }
	
    public final String getLockId() { return XMLUtil.getAttribute(this.element,"lockId",null); }
    
    public final String getTimeStamp() { return XMLUtil.getAttribute(this.element,"timeStamp",null); }
    
    @Override
	public final Integer getNumberOfFeatures() { 
    	String numberStr;
    	// If the attribute is absent the result is null, not zero; a value that is not an integer
    	// makes Integer.valueOf throw NumberFormatException.
    	if ((numberStr = XMLUtil.getAttribute(this.element,"numberOfFeatures",null)) != null) { return Integer.valueOf(numberStr); }
    	return null;
    }
  
   
    @Override
	public final List<WFSFeature> getFeatureMembers() {
		List<WFSFeature> results = new ArrayList<WFSFeature>(); 
		
		// Each child that getAllChildren returns for a featureMember becomes a feature, so a
		// wrapper with two children yields two features.
		for (Element fmEl : XMLUtil.getChildren(this.element, "featureMember")) {
    		
    		Element featureEl;
    		for (Element fEl : XMLUtil.getAllChildren(fmEl)) { //iterate through all types to be able to get abstract members also (like gml:_Feature)
    			
    			featureEl = fEl;
    			
    			results.add(new WFSFeature(featureEl));
    		}
    	  
    	}
		
		// A single featureMembers element, which follows the featureMember elements, holds its
		// features as direct children.
		Element fmsEl = XMLUtil.getChild(this.element,"featureMembers");
		// When there is no featureMembers element, only the featureMember results are returned,
		// and they stay first in the list.
		if (fmsEl != null) {
			for (Element fEl : XMLUtil.getAllChildren(fmsEl)) {
				results.add(new WFSFeature(fEl));
			}
		}
		
		// When neither wrapper is present the result is an empty list, never null.
		return results;
	}
}
