/*
 * Element holding one href, written as a child of the element the base class creates.
 */
package com.torvibex.orbitx.kml;

import com.torvibex.tool.XMLDocuments;

import org.w3c.dom.Node;

public class Link extends DefaultKMLElement {
	
	private String href;
	
	public Link() {
		super(null);
		
	}
	
	public String getHref() {
		return this.href;
	}
	
	public Link href(String h) {
		this.href=h;
		return this;
	}

	public Node serialize (Node node) {
		Node elt=super.serialize(node);
		// Written only when href is set; reading restores only the inherited id.
		if(this.href!=null) XMLDocuments.appendElement(elt, "href", ""+this.href);
		
		return elt;
	}
	
}
