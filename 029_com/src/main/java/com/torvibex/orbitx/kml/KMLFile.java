/*
 * Root kml wrapper holding one feature, an optional network link control and an optional hint
 * attribute. Serialization always writes the 2.2 namespace. Deserialization accepts a root in any
 * of the three listed namespace versions and then requires that a feature was found.
 */
package com.torvibex.orbitx.kml;

import com.torvibex.orbitx.kml.feature.Feature;
import com.torvibex.tool.Strings;
import com.torvibex.tool.XMLDocuments;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class KMLFile extends DefaultKMLElement {
	public static final String KML_20_NAMESPACE = "http://earth.google.com/kml/2.0";
	public static final String KML_21_NAMESPACE = "http://earth.google.com/kml/2.1";
	public static final String KML_22_NAMESPACE = "http://www.opengis.net/kml/2.2";
	public static final String KML_22_GOOGLE_EXTENSION = "http://www.google.com/kml/ext/2.2";
		
	/**
	 * Local name of the root element, used both when writing and when matching on read.
	 */
	private static String elementName="kml";
	private NetworkLinkControl networkLinkControl;
	private Feature feature;
	private String hint;
	
	public KMLFile() {
		super(null);
	}
	
	/**
	 * Sets both parts directly; either may be null, and serialize then skips it.
	 */
	public static KMLFile createFromFeature(Feature f, NetworkLinkControl n) {
		KMLFile file=new KMLFile();
		file.feature=f;
		file.networkLinkControl=n;
		return file;
	}
	
	public Feature getFeature() {
		return this.feature;
	}
	
	public NetworkLinkControl getNetworkLinkControl() {
		return this.networkLinkControl;
	}
	
	public KMLFile feature(Feature f) {
		this.feature = f;
		return this;
	}
	
	public KMLFile networkLinkControl(NetworkLinkControl n) {
		this.networkLinkControl = n;
		return this;
	}
	
	public KMLFile hint(String hint) {
		this.hint = hint;
		return this;
	}
	
	public Node serialize (Node node) {
		Element elt=XMLDocuments.appendElementNS(node, KML_22_NAMESPACE, elementName, null);
		if(hint != null) {
			XMLDocuments.setAttributeValue(elt, "hint", hint);
		}
		if(this.networkLinkControl!=null) {
			// The network link control is written before the feature, so it comes first in the
			// output.
			networkLinkControl.serialize(elt);
		}
		if(this.feature!=null) {
			this.feature.serialize(elt);
		}
		return elt;
	}
    
    public void deserialize(Node node) throws Exception {
    	// Without an xmlns attribute the root is taken to be 2.2.
    	String namespace=KML_22_NAMESPACE;
    	if(XMLDocuments.hasAttributes(node)) {
    		namespace=XMLDocuments.getAttributeValue(node, "xmlns", namespace);
    	}
    	// A root with any other name or namespace leaves every field unchanged, so unless a
    	// feature was set earlier, the check below throws.
    	if(Strings.equals(XMLDocuments.getNodeName(node), elementName) &&
    			(
    			namespace.equals(KML_20_NAMESPACE) ||
        		namespace.equals(KML_21_NAMESPACE) ||
        		namespace.equals(KML_22_NAMESPACE)
        		)) {
    		
    		if(XMLDocuments.hasAttributes(node) && XMLDocuments.getAttributeValue(node, "hint", null)!=null) {
    			hint=XMLDocuments.getAttributeValue(node, "hint", null);
    		}
    		// Takes the first direct child whose name appears in the feature subtype map.
    		feature = (Feature)ReadUtilities.readChildMap(node, Feature.getSubtypeMap());
    		networkLinkControl = (NetworkLinkControl)ReadUtilities.readChild(node, NetworkLinkControl.class.getCanonicalName(), "NetworkLinkControl");
    	}
    	
    	if(this.feature==null) {
    		throw new Exception("Error parsing node : no feature found.");
    	}
    }
}
