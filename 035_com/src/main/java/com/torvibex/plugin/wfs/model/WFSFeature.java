package com.torvibex.plugin.wfs.model;

import com.torvibex.plugin.wsc.util.XMLUtil;
import com.torvibex.tool.XMLDocuments;

import org.w3c.dom.Element;

/**
 * Feature
 * 
 */
public final class WFSFeature {
	private Element element;
	
	
	/**
	 * Creates a new WFS Feature
	 * @param element an element of type gml:AbstractFeatureType
	 */
	public WFSFeature(Element element){
		this.element=element;
	}
	
	public final Element getElement(){
		return element;
	}
	
	/**
	 * Reads the namespaced gml:id attribute; returns null when it is absent.
	 */
	public final String getId(){
		return XMLDocuments.getAttributeValueNS(element,"http://www.opengis.net/gml","id",null);
	}
	
	public final String getProperty(String propertyName){
		return XMLUtil.getChildValue(this.element,propertyName);
	}
}
