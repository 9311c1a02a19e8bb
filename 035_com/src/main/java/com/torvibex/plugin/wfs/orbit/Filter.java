/*
 * Base type for filter parts that append their own XML under a target element, given a WFS version
 * and CRS preferences.
 */
package com.torvibex.plugin.wfs.orbit;

import com.torvibex.plugin.wsc.model.WSCVersion;
import com.torvibex.plugin.wsc.util.CRSPreferences;

import org.w3c.dom.Element;

public abstract class Filter {
	
	public abstract void addToXML(Element target, CRSPreferences crsPreferences, WSCVersion version);

}
