package com.torvibex.app.ext.search.query;

import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.selection.ObjectList;

/**
 * Context for attribute queries. The context holds the dataset, model,
 * selectedObjects and more. This information is used in the panels for
 * an attribute query.
 */

public final class QueryContext {

	private QueryConfiguration configuration;

	/**
	 * The dataset that holds the attributesets
	 */

	private I_DataSet dataSet;

	/**
	 * The model that holds the attributesets
	 */

	private ModelDefinition model;

	/**
	 * The attributeset to query
	 */

	private AttributeSetDefinition attributeSet;
	
	/**
	 * The maximum number of attribute records that may be returned.
	 */
	
	private int maximumAttributeRecords;

	/**
	 * The columns that are shown.
	 */

	private int[] visible;

	/**
	 * The columns that may be restricted.
	 */

	private int[] restrictable;
	
	/**
	 * The widths of the columns that are shown.
	 */
	
	private int[] widths;

	/**
	 * The selected objects
	 */

	private ObjectList selectedObjects;

	/**
	 * The objects retrieved from a query
	 */

	private ObjectList queryObjects;

	/**
	 * Constructor, to specify all parameters.
	 */

	public QueryContext(QueryConfiguration configuration, 
			I_DataSet dataSet, 	ModelDefinition model,
			AttributeSetDefinition attributeSet, int maximumAttributeRecords, 
			int[] visible, int[] restrictable, 
			int[] widths,
			ObjectList selectedObjects, ObjectList queryObjects) {
		
		// Arrays are stored by reference, not copied; widths may be null.
		this.configuration = configuration;
		this.dataSet = dataSet;
		this.model = model;
		this.attributeSet = attributeSet;
		this.maximumAttributeRecords = maximumAttributeRecords;
		this.visible = visible;
		this.restrictable = restrictable;
		this.widths = widths;
		this.selectedObjects = selectedObjects;
		this.queryObjects = queryObjects;
	}
	
	/**
	 * Get the configuration that was used to construct this attribute query.
	 */
	
	public QueryConfiguration getConfiguration(){
		return configuration;
	}
	
	/**
	 * Get the dataset we query in.
	 */

	public I_DataSet getDataSet() {
		return dataSet;
	}

	/**
	 * Get the model we query in.
	 */

	public ModelDefinition getModel() {
		return model;
	}

	/**
	 * Get the attributeset we query in.
	 */

	public AttributeSetDefinition getAttributeSet() {
		return attributeSet;
	}
	
	/**
	 * Get the maximum number of attribute records that may be returned.
	 */
	
	public int getMaximumAttributeRecords() {
		return maximumAttributeRecords;
	}

	/**
	 * Get the columns to show.
	 */

	public int[] getVisible() {
		return visible;
	}

	/**
	 * Get the columns that may be restricted.
	 */

	public int[] getRestrictable() {
		return restrictable;
	}
	
	/**
	 * Get the width of a column in a table.
	 */
	
	public int getColumnWidth(int column) {
		if (widths == null) {
			// Without configured widths, every column gets 50.
			return 50;
		}
		
		// column must be below widths.length; three widths with five table columns throws
		// ArrayIndexOutOfBoundsException for column 3.
		return widths[column];
	}

	/**
	 * Get the class of items for a table column.
	 */

	public Class getTableDisplayClass(int column) {
		// The table column class is the runtime class of the attribute's default value.
		return attributeSet.get(column).getDefaultValue().getClass();
	}

	/**
	 * Get the value to show in the table for the given column.
	 */

	public Object getTableDisplayValue(AttributeSet attributes, int column) {
		return attributes.getObjectAt(null, attributeSet, attributeSet.get(column), column, null);
	}

	/**
	 * Get the selected objects.
	 */

	public ObjectList getSelectedObjects() {
		return selectedObjects;
	}

	/**
	 * Get the objects retrieved by the query.
	 */

	public ObjectList getQueryObjects() {
		return queryObjects;
	}

	/**
	 * Get the restriction values from some restriction string.
	 */

	public Object[] getRestrictionValues(int column, String restriction) {
		// for text items, add a wildcard at the end
		if (attributeSet.get(column).getType() == 8) {
			// "Ant" becomes "Ant*" before parsing.
			restriction = restriction + "*";
		}

		// get the object from a string token
		try {
			Object value = attributeSet.get(column).valueFromString(restriction);

			// Always a single value; the caller wraps it in an IN restriction.
			Object[] values = new Object[] { value };

			return values;
		} catch (Exception e) {
			// An unparseable restriction gives null, and the caller skips that column instead of
			// failing the query.
			return null;
		}
	}
}
