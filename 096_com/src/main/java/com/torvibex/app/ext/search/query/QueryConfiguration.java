package com.torvibex.app.ext.search.query;

/**
 * A class that represents an query configuration. A query configuration
 * consists of a label, a dataset name, a model id, an attributeset name, the
 * maximum number of records to return, the columns that are shown, the
 * columns that may be restricted and the column widths.
 */

public final class QueryConfiguration {

	/**
	 * The label
	 */

	private String label;
	
	/**
	 * The dataset name.
	 */

	private String dataSetName;

	/**
	 * The model id.
	 */

	private short modelId;

	/**
	 * The attributeset name
	 */

	private String attributeSetName;

	/**
	 * The maximum number of records to return.
	 */

	private int maximumAttributeRecords;

	/**
	 * The list of columns in attributes that are shown.
	 */

	private String visible;

	/**
	 * The list of columns in attributes that may be restricted.
	 */

	private String restrictable;
	
	/**
	 * Column widths.
	 */
	
	private String widths;

	/**
	 * Create a query configuration.
	 */

	public QueryConfiguration(String label, 
			String dataSetName, short modelId,
			String attributeSetName, int maximumAttributeRecords, 
			String visible,	String restrictable, String widths) {
		
		// Values are stored as given. Column lists stay raw strings and are resolved to indexes
		// only when SearchClient builds a panel, so an unknown name fails there.
		this.label = label;
		this.dataSetName = dataSetName;
		this.modelId = modelId;
		this.attributeSetName = attributeSetName;
		this.maximumAttributeRecords = maximumAttributeRecords;
		this.visible = visible;
		this.restrictable = restrictable;
		this.widths = widths;
	}

	/**
	 * Get the label.
	 */

	public String getLabel() {
		return label;
	}
	
	/**
	 * Get the dataset name.
	 */

	public String getDataSetName() {
		return dataSetName;
	}

	/**
	 * Get the model id.
	 */

	public short getModelId() {
		return modelId;
	}

	/**
	 * Get the attributeset name.
	 */
	
	public String getAttributeSetName() {
		return attributeSetName;
	}
	
	/**
	 * Get the maximum number of attribute records in a query.
	 */
	
	public int getMaximumAttributeRecords(){
		return maximumAttributeRecords;
	}

	/**
	 * Get the visible attribute names.
	 */

	public String getVisible() {
		// An empty string means all columns of the attribute set.
		return visible;
	}

	/**
	 * Get the restrictable attribute names.
	 */

	public String getRestrictable() {
		// An empty string means every column may be restricted.
		return restrictable;
	}
	
	/**
	 * Get the column widths
	 */
	
	public String getWidths() {
		// An empty string means default widths; otherwise each entry must parse as an int.
		return widths;
	}
	
}
