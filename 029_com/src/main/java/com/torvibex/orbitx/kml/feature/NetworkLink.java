/*
 * Feature written under the element name NetworkLink with no fields of its own.
 */
package com.torvibex.orbitx.kml.feature;

public class NetworkLink extends Feature {

	@Override
	public String getElementName() {
		return "NetworkLink";
	}

}
