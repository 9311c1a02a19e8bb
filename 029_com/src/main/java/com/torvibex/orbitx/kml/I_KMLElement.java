/*
 * Contract for elements that append themselves to a DOM node and fill themselves from one.
 */
package com.torvibex.orbitx.kml;

import org.w3c.dom.Node;

public interface I_KMLElement {
	public Node serialize(Node node);
	public void deserialize(Node node) throws Exception;
}
