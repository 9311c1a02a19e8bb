/*
 * Describes a request to save one named dataset, found by name in a dataset group. When the
 * dataset found is a BufferedDataSet, runOperation prints a message and tells it to write its
 * buffers. The only state is the dataset name, which is set by the constructor or by
 * setPropertyValue and reported by getDataSetNames. The operation returns no result object.
 */
package com.torvibex.orbit.system.dataset.operation;

import com.torvibex.orbit.core.dataset.BufferedDataSet;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetGroup;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;
import com.torvibex.tool.message.Message;

/**
 * Writes the buffered models of a dataset to its resource. A dataset that keeps no buffer has nothing to save.
 */
public final class SaveDataSetOperation implements DataSetOperation {
	// Property definitions
	private static final DataPropertyDefinition dataSetNameProperty = new DataPropertyDefinition("DataSetName","d","9",false);
	private static final DataPropertyDefinition[] propertyDefinitions = { dataSetNameProperty };

	/**
	 * The only property; getDataSetNames and runOperation both use this name.
	 */
	private String dataSetName;

	/**
	 * @param dataSetName Name of the dataset
	 */
	public SaveDataSetOperation(String dataSetName) {
		this.dataSetName = dataSetName;
	}

	/** Creates the operation from a data object initializer. */
	public static I_DataObject newDataObject(I_DataObjectInitializer init) {
		// The name starts as null until the initializer sets the DataSetName property.
		return init.setPropertyValues(new SaveDataSetOperation(null));
	}

	// I_DataObject implementation ---------------------------------------
	public final DataPropertyDefinitionList getPropertyDefinitions() {
		return new DataPropertyDefinitionList(0,propertyDefinitions,null,null);
	}
	public final void getPropertyValue(DataPropertyDefinition property, I_PropertyValueSetter vs) throws PropertyNotFoundException {
		// Matches the definition by identity; any other definition raises
		// PropertyNotFoundException.
		if (property==dataSetNameProperty) vs.setString(dataSetName);
		else throw new PropertyNotFoundException(property);
	}
	public final void setPropertyValue(DataPropertyDefinition property, I_PropertyValueGetter vg) throws PropertyNotFoundException,InvalidPropertyValueException {
		if (property==dataSetNameProperty) dataSetName = vg.getString();
		else throw new PropertyNotFoundException(property);
	}

	// DataSetOperation implementation -----------------------------------
	public final String[] getDataSetNames() { return new String[] { dataSetName }; }
	/**
	 * @return null: saving has no result
	 */
	public final DataSetOperationResult runOperation(DataSetGroup group) throws Exception {
		DataSet dataSet = group.getDataSet(dataSetName);
		// Only BufferedDataSet instances are saved; for any other type of dataset the call does
		// nothing and still returns normally.
		if (dataSet instanceof BufferedDataSet) {
			// The message is printed before saveBuffers, so it appears even when the save then
			// throws.
			Message.print("SaveDataSetOperation","Saving dataset '"+dataSetName+"'");
			((BufferedDataSet)dataSet).saveBuffers();
		}
		// The caller always receives null here, whether or not anything was saved.
		return null;
	}
}
