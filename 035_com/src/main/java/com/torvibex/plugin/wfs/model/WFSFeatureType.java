/*
 * A read-only wrapper over a feature type DOM element. Each getter reads child elements by name on
 * demand through XMLUtil, so later changes to the DOM show up in the results. Nested sections are
 * wrapped with the version given to the constructor, so they can interpret version-dependent
 * content the same way as the parent.
 */
package com.torvibex.plugin.wfs.model;

import com.torvibex.plugin.wsc.model.WSCVersion;
import com.torvibex.plugin.wsc.model.WSCWGS84BoundingBox;
import com.torvibex.plugin.wsc.util.XMLUtil;

import org.w3c.dom.Element;

/**
 * Provides metadata of the properties of a feature type that the service offers for retrieval
 * 
 */
public final class WFSFeatureType {
	private Element element;
	private WSCVersion version;
	
	/**
	 * Creates a new feature type using its element
	 * @param element element of type wfs:FeatureTypeType
	 * @param version WSC version
	 */
	public WFSFeatureType(Element element, WSCVersion version){
		this.element=element;
		this.version=version;
	}

	public final Element getElement(){
		return element;
	}
	
	public final WSCVersion getVersion(){
		return version;
	}
	
	public final String getName(){
		return XMLUtil.getChildValue(this.element,"Name");
	}
	
	public final String getTitle(){
		return XMLUtil.getChildValue(this.element,"Title");
	}
	
	public final String getAbstract(){
		return XMLUtil.getChildValue(this.element,"Abstract");
	}
	
	/**
	 * Keywords are returned as raw elements, and the caller must read their contents itself.
	 */
	public final Element[] getKeywords(){
		return XMLUtil.getChildren(this.element,"Keywords");
	}

	/**
	 * The SRS and CRS spellings are read by separate getters, and the caller uses the one present
	 * in its document.
	 */
	public final String getDefaultSRS(){
		return XMLUtil.getChildValue(this.element,"DefaultSRS");
	}
	
	public final String getDefaultCRS(){
		return XMLUtil.getChildValue(this.element,"DefaultCRS");
	}

	public final String[] getOtherSRS(){
		return XMLUtil.getChildValues(this.element,"OtherSRS");
	}

	public final String[] getOtherCRS(){
		return XMLUtil.getChildValues(this.element,"OtherCRS");
	}
	
	public final WFSOperations getOperations(){
		Element el=XMLUtil.getChild(this.element,"Operations");
		// Optional sections give null when the child is absent, not an empty wrapper, so callers
		// must check for null.
		return (el==null) ? null : new WFSOperations(el,version);
	}

	public final WFSOutputFormatList getOutputFormats(){
		Element el=XMLUtil.getChild(this.element,"OutputFormats");
		return (el==null) ? null : new WFSOutputFormatList(el,version);
	}

	public final WSCWGS84BoundingBox[] getWGS84BoundingBox(){
		// The result has one bounding box per matching child, kept in document order, and each box
		// is built with this type's version.
		Element[] elements=XMLUtil.getChildren(this.element,"WGS84BoundingBox");
		WSCWGS84BoundingBox[] bb=new WSCWGS84BoundingBox[elements.length];
		for (int i=0;i<elements.length;i++){
			bb[i]=new WSCWGS84BoundingBox(elements[i],version);
		}
		return bb;
	}

	public final WFSMetadataURL[] getMetadataURL(){
		// This follows the same pattern as the bounding boxes: the array length equals the number
		// of MetadataURL children.
		Element[] elements=XMLUtil.getChildren(this.element,"MetadataURL");
		WFSMetadataURL[] url=new WFSMetadataURL[elements.length];
		for (int i=0;i<elements.length;i++){
			url[i]=new WFSMetadataURL(elements[i],version);
		}
		return url;
	}
}
