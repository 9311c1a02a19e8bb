package com.torvibex.app.ext.bi_report.model;

/**
 * Immutable pair of an attribute name and its table name. Both values are kept as given, null
 * included.
 */
public final class AttributesReportBIXML {
	
	private String attributeName;
	private String tableName;
	
	/**
	 * Constructor
	 * @param attributeName
	 * @param tableName
	 */
	public AttributesReportBIXML(String attributeName, String tableName) {
		this.attributeName = attributeName;
		this.tableName = tableName;
	}
	
	/**
	 * Get attribute name
	 * @return attributeName, attribute name
	 */
	public final String getAttributeName() {
		return attributeName;
	}
	
	/**
	 * Get table name
	 * @return tableName, table name
	 */
	public final String getTableName() {
		return tableName;
	}
	
}
