package com.torvibex.app.ext.bi_report.model;

import com.torvibex.app.edl.util.DataObject;

/**
 * A category value and the field it comes from. In its DataObject, slot 0 holds the category and
 * slot 1 the field.
 */
public final class Category {

	private String category;
	private String categoryField;

	/**
	 * Category
	 * 
	 * @param category
	 * @param categoryField
	 */
	public Category(String category, String categoryField) {
		this.category = category;
		this.categoryField = categoryField;
	}

	/**
	 * Constructor
	 * 
	 * @param o
	 *            - DataObject
	 */
	public Category(DataObject o) {
		// Must read the same slots that getDataObject writes.
		this.category = o.getString(0);
		this.categoryField = o.getString(1);
	}

	/**
	 * Get dataobject
	 * 
	 * @return DataObject, data object
	 */
	public final DataObject getDataObject() {
		
		DataObject o = new DataObject(2);		
		o.setString(0, category);
		o.setString(1, categoryField);
		return o;
		
	}

	/**
	 * Get category
	 * 
	 * @return category
	 */
	public final String getCategory() {
		return category;
	}

	/**
	 * Get category field
	 * 
	 * @return categoryField
	 */
	public final String getCategoryField() {
		return categoryField;
	}

}
