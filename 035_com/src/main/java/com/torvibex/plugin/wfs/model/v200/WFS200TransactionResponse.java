/*
 * Reads a WFS 2.0.0 Transaction response. Success is reported unconditionally, and the ids of
 * inserted features are read from InsertResults/Feature/ResourceId@rid.
 */
package com.torvibex.plugin.wfs.model.v200;

import com.torvibex.plugin.wfs.model.WFSTransactionResponse;
import com.torvibex.plugin.wsc.util.XMLUtil;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class WFS200TransactionResponse extends WFSTransactionResponse {	
	
	public WFS200TransactionResponse(Element xmlElement) {
		super(xmlElement);
	}
	
	public boolean isSuccessful() {
        return true;
	}
	
	public String[] getInsertFeatureIds() {
		List<String> featureIds = new ArrayList<String>();
		
		Element insertResultEl;
		
		if ((insertResultEl = XMLUtil.getChild(xmlElement, "InsertResults")) != null) {
			for (Element featureEl : XMLUtil.getChildren(insertResultEl, "Feature")) {
				
				Element rEl;
				
				String id;
				
				// The ResourceId is looked up separately for each Feature. A Feature whose
				// ResourceId has no rid is skipped, and a missing InsertResults gives an empty
				// array.
				if ((id = XMLUtil.getAttribute((rEl = XMLUtil.getChild(featureEl, "ResourceId")), "rid", null)) != null) {
						
					featureIds.add(id);
				}
				
			}
		}
		
		return featureIds.toArray(new String[0]);
	}

}
