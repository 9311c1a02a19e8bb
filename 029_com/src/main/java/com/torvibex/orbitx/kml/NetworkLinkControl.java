/*
 * Writes nothing on serialize and returns the parent node; reading keeps only the id.
 */
package com.torvibex.orbitx.kml;

import org.w3c.dom.Node;

public class NetworkLinkControl extends DefaultKMLElement {
	public NetworkLinkControl() {
		super(null);
	}

	public Node serialize(Node node) {
		return node;
	}
}
