/*
 * Wraps a WFS capabilities DOM element. The version attribute is read once in the constructor and
 * handed to every section wrapper, so all sections interpret their content against the same
 * version. Each section getter finds its named child element and wraps it on every call, and it
 * stores nothing beyond the root element and the version.
 */
package com.torvibex.plugin.wfs.model;

import com.torvibex.plugin.ogc.model.OGCFilterCapabilities;
import com.torvibex.plugin.wsc.model.WSCOperationsMetadata;
import com.torvibex.plugin.wsc.model.WSCServiceIdentification;
import com.torvibex.plugin.wsc.model.WSCServiceProvider;
import com.torvibex.plugin.wsc.model.WSCVersion;
import com.torvibex.plugin.wsc.util.XMLUtil;

import org.w3c.dom.Element;

/**
 * Capabilities of a WFS service
 * 
 */
public final class WFSCapabilities {
	private Element element;
	private WSCVersion version;
	
	/**
	 * Creates a new WFS capabilities element
	 * @param element an element of type wfs:WFS_CapabilitiesType
	 */
	public WFSCapabilities(Element element){
		this.element=element;
		// A null default is passed, so a missing attribute reaches WSCVersion.parse as null, and
		// the stored version is whatever parse returns for that.
		String ver=XMLUtil.getAttribute(this.element,"version",null);
		version=WSCVersion.parse(ver);
	}

	public final Element getElement(){
		return element;
	}
	
	public final WSCVersion getVersion(){
		return version;
	}
	
	public final WSCServiceIdentification getServiceIdentification(){
		// Each call looks the section up again and builds a new wrapper, so repeated calls return
		// distinct objects over the same DOM child.
		Element el=XMLUtil.getChild(element,"ServiceIdentification");
		return new WSCServiceIdentification(el,version);
	}
	
	public final WSCServiceProvider getServiceProvider(){
		Element el=XMLUtil.getChild(element,"ServiceProvider");
		return new WSCServiceProvider(el,version);
	}
	
	public final WSCOperationsMetadata getOperationsMetadata(){
		Element el=XMLUtil.getChild(element,"OperationsMetadata");
		return new WSCOperationsMetadata(el,version);
	}
	
	public final WFSFeatureTypeList getFeatureTypeList(){
		Element el=XMLUtil.getChild(element,"FeatureTypeList");
		return new WFSFeatureTypeList(el,version);
	}
	
	public final OGCFilterCapabilities getFilterCapabilities(){
		Element el=XMLUtil.getChild(element,"Filter_Capabilities");
		// The filter section is wrapped by the OGC filter model rather than a WFS class, but it
		// still receives the document's version.
		return new OGCFilterCapabilities(el,version);
	}
}
