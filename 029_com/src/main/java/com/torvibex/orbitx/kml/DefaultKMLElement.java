/*
 * Base for elements that append themselves under a given DOM node and read back an optional id
 * attribute. Subclasses supply the element name and optionally a namespace, and serialize uses
 * these to create either a namespaced or a plain element.
 */
package com.torvibex.orbitx.kml;

import com.torvibex.tool.XMLDocuments;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class DefaultKMLElement implements I_KMLElement {
	private String id;
	
	public DefaultKMLElement(String id) {
		this.id=id;
	}
	
	public DefaultKMLElement id(String id) {
		this.id = id;
		return this;
	}

	public String getId() {
		return this.id;
	}
	
	public String getElementNamespace() {
		return null;
	}
	
	public String getElementName() {
		return null;
	}
    
	public Node serialize (Node node) {
		Element e;
		// A subclass that keeps the default null name cannot be serialized and gets a
		// RuntimeException.
		if(this.getElementName()==null) {
			throw new RuntimeException("Element name is null, cannot serialize.");
		} else if(this.getElementNamespace()!=null) {
			e= XMLDocuments.appendElementNS(node, this.getElementNamespace(), this.getElementName(), null);
		} else {
			e=XMLDocuments.appendElement(node,this.getElementName(),null);
		}
		
		if(this.id!=null) {
			XMLDocuments.setAttributeValue(e, "id", this.id);
		}
		return e;
	}
	
	public void deserialize(Node node) throws Exception {
		this.id=XMLDocuments.getAttributeValue(node, "id", null);
	}
}
