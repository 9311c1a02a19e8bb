/*
 * Wraps a WFS 2.0.0 FeatureCollection element and reads its attributes and features from the DOM
 * on each call. Unlike the 1.1.0 wrapper, the feature count comes from numberReturned, and
 * features are taken only from member children.
 */
package com.torvibex.plugin.wfs.model.v200;

import com.torvibex.plugin.wfs.model.WFSFeature;
import com.torvibex.plugin.wfs.model.WFSFeatureCollection;
import com.torvibex.plugin.wsc.util.XMLUtil;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public final class WFS200FeatureCollection implements WFSFeatureCollection {
	
	private Element element;

	public WFS200FeatureCollection(Element element) {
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
    	// numberReturned gives the count for this response. An absent attribute returns null, and
    	// a value that is not an integer makes Integer.valueOf throw.
    	if ((numberStr = XMLUtil.getAttribute(this.element,"numberReturned",null)) != null) { return Integer.valueOf(numberStr); }
    	return null;
    }
  
   
    @Override
	public final List<WFSFeature> getFeatureMembers() {
		List<WFSFeature> results = new ArrayList<WFSFeature>();
		
		// Every child of each member becomes a WFSFeature, in document order; with no member
		// elements the result is an empty list.
		for (Element fmEl : XMLUtil.getChildren(this.element, "member")) {
    		
    		Element featureEl;
    		for (Element fEl : XMLUtil.getAllChildren(fmEl)) { //iterate through all types to be able to get abstract members also (like gml:_Feature)
    			
    			featureEl = fEl;
    			
    			results.add(new WFSFeature(featureEl));
    		}
    	  
    	}
		
		
		return results;
	}
}
