/*
 * Container written and read under the element name Folder; serialize and deserialize only
 * delegate to Container.
 */
package com.torvibex.orbitx.kml.feature;

import org.w3c.dom.Node;

public class Folder extends Container {

	public String getElementName() {
		return "Folder";
	}	
	@Override
	public Node serialize(Node parent) {
		Node child=super.serialize(parent);
		return child;
	}	
	@Override
	public void deserialize(Node node) throws Exception {
		super.deserialize(node);
	}
}
