/*
 * Writes one identifier element per stored id directly under the target. For the OGC filter
 * namespace it writes ogc:FeatureId with fid, and for the FES 2.0 namespace it writes
 * fes:ResourceId with rid.
 */
package com.torvibex.plugin.wfs.orbit;

import com.torvibex.plugin.wsc.model.WSCVersion;
import com.torvibex.plugin.wsc.util.CRSPreferences;
import com.torvibex.plugin.wsc.util.NamespaceUtil;
import com.torvibex.plugin.wsc.util.XMLUtil;
import com.torvibex.tool.Strings;
import com.torvibex.tool.XMLDocuments;

import org.w3c.dom.Element;

public class FilterFeature extends Filter {
	
	private String[] ids;

	public FilterFeature(String[] ids) {
		this.ids = ids;
	}

	
	public void addToXML(Element target, CRSPreferences crsPreferences, WSCVersion version) {
		
		//ogc or fes namespace, depending on the WFS version
		String namespaceOGC_FES = NamespaceUtil.getFilterNamespaceURIForWFSVersion(version);
	
		for (String id : this.ids) {
			
		
			// If the version's namespace is neither of these URIs, nothing is written for the id,
			// so no identifier elements appear at all.
			if (Strings.equals(namespaceOGC_FES,"http://www.opengis.net/ogc")) {
				XMLDocuments.setAttributeValue(XMLUtil.appendElementNS(target, namespaceOGC_FES, "ogc:FeatureId", null), "fid", id);
			} else if (Strings.equals(namespaceOGC_FES, "http://www.opengis.net/fes/2.0")) {
				XMLDocuments.setAttributeValue(XMLUtil.appendElementNS(target, namespaceOGC_FES, "fes:ResourceId", null), "rid", id);
			}
		}
	}
}
