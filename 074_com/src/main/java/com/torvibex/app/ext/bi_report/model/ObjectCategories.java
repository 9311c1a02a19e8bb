package com.torvibex.app.ext.bi_report.model;

import java.util.ArrayList;

/**
 * Links an attribute to a category field and its categories. The list is kept by reference, so
 * later changes by the caller show here.
 */
public final class ObjectCategories {
	
	private String attributeName;
	private String categoryField;
	private ArrayList<Category> categories;
	
	/**
	 * Constructor
	 * @param attributeName
	 * @param categoryField
	 * @param categories
	 */
	public ObjectCategories(String attributeName, String categoryField, ArrayList<Category> categories) {
		this.attributeName = attributeName;
		this.categoryField = categoryField;
		this.categories = categories;
	}
	
	/**
	 * Get attributeName
	 * @return attributeName
	 */
	public final String getAttributeName(){
		return attributeName;
	}

	/**
	 * Get category field
	 * @return categoryField
	 */
	public final String getCategoryField() {
		return categoryField;
	}

	/**
	 * Get categories
	 * @return categories
	 */
	public final ArrayList<Category> getCategories() {
		return categories;
	}

}
