/*
 * Reads a WFS 1.0.0 Transaction response held in the superclass field xmlElement. isSuccessful
 * turns TransactionResult/Status into a yes or no answer. getInsertFeatureIds returns the ids the
 * server gave to newly inserted features.
 */
package com.torvibex.plugin.wfs.model.v100;

import com.torvibex.plugin.wfs.model.WFSTransactionResponse;
import com.torvibex.plugin.wsc.util.XMLUtil;
import com.torvibex.tool.Strings;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class WFS100TransactionResponse extends WFSTransactionResponse {	
	public static final String RESULT_SUCCESS = "Success";
	public static final String RESULT_FAILED = "Failed";
	public static final String RESULT_PARTIAL = "Partial";

	
	public WFS100TransactionResponse(Element xmlElement) {
		super(xmlElement);
		
		
	}
	
	public boolean isSuccessful() {
		String resultStr = XMLUtil.getChildValue(xmlElement,"TransactionResult/Status");
		
		String result = null;
		
		// The status text is matched without regard to case and mapped to one of the three
		// constants, so both "SUCCESS" and "success" become RESULT_SUCCESS; any other text leaves
		// result null.
		if (Strings.equalsIgnoreCase(resultStr, RESULT_SUCCESS)) result = RESULT_SUCCESS;
		else if (Strings.equalsIgnoreCase(resultStr, RESULT_FAILED)) result = RESULT_FAILED;
		else if (Strings.equalsIgnoreCase(resultStr, RESULT_PARTIAL)) result = RESULT_PARTIAL;
		
		// A missing status or an unknown status value is raised as an error rather than reported
		// as a failed transaction.
		if (result == null) throw new RuntimeException("Transaction result not found.");
		
		// Only a full Success gives true; Failed and Partial both give false, so a status of
		// "partial" returns false.
		return Strings.equals(result, RESULT_SUCCESS);
		
	}
	
	/**
	 * Collects the "fid" attribute of each FeatureId under InsertResult, in document order.
	 * FeatureId elements without it are skipped, and a missing InsertResult gives an empty array.
	 */
	public String[] getInsertFeatureIds() {
		List<String> featureIds = new ArrayList<String>();
		
		Element insertResultEl;
		
		if ((insertResultEl = XMLUtil.getChild(xmlElement, "InsertResult")) != null) {
			for (Element idEl : XMLUtil.getChildren(insertResultEl, "FeatureId")) {
				
				String id;
				
				if ((id = XMLUtil.getAttribute(idEl, "fid", null)) != null) {
						
					featureIds.add(id);
				}
				
			}
		}
		
		return featureIds.toArray(new String[0]);
	}

}
