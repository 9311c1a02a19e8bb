package com.torvibex.app.ext.feature_extraction.steps;

/**
 * Immutable pair of a data set name and an object id.
 */
public class InventoryObject {

	private String dataSetName;
	private String objId;
	
	public InventoryObject(String dataSetName, String objId) {
		this.dataSetName = dataSetName;
		this.objId = objId;
	}
	
	public String getDataSetName() {
		return dataSetName;
	}
	
	public String getObjId() {
		return objId;
	}
}
