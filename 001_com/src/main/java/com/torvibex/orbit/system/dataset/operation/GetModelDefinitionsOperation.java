/*
 * Fetches the model definitions of one named dataset and returns them together in a
 * GetModelDefinitionsResult. The name is the only state, set by the constructor or by
 * setPropertyValue after newDataObject. It is read by both getDataSetNames and runOperation, so
 * the dataset declared is the one queried. GetMapTipOperation walks the array from the same
 * getModelDefinitions call when it searches models.
 */
package com.torvibex.orbit.system.dataset.operation;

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

/**
 * Reads the model definitions of a dataset.
 */
public final class GetModelDefinitionsOperation implements DataSetOperation {
	// Property definitions
	private static final DataPropertyDefinition dataSetNameProperty = new DataPropertyDefinition("DataSetName","d","9",false);
	/**
	 * Shared by all instances; getPropertyDefinitions wraps it in a fresh list each call.
	 */
	private static final DataPropertyDefinition[] propertyDefinitions = { dataSetNameProperty };

	private String dataSetName;

	/**
	 * @param dataSetName Name of the dataset
	 */
	public GetModelDefinitionsOperation(String dataSetName) {
		this.dataSetName = dataSetName;
	}

	/** Creates the operation from a data object initializer. */
	public static I_DataObject newDataObject(I_DataObjectInitializer init) {
		// The name stays null until the initializer sets the property.
		return init.setPropertyValues(new GetModelDefinitionsOperation(null));
	}

	// I_DataObject implementation ---------------------------------------
	public final DataPropertyDefinitionList getPropertyDefinitions() {
		return new DataPropertyDefinitionList(0,propertyDefinitions,null,null);
	}
	public final void getPropertyValue(DataPropertyDefinition property, I_PropertyValueSetter vs) throws PropertyNotFoundException {
		// Matched by reference; any other definition throws PropertyNotFoundException.
		if (property==dataSetNameProperty) vs.setString(dataSetName);
		else throw new PropertyNotFoundException(property);
	}
	public final void setPropertyValue(DataPropertyDefinition property, I_PropertyValueGetter vg) throws PropertyNotFoundException,InvalidPropertyValueException {
		if (property==dataSetNameProperty) dataSetName = vg.getString();
		else throw new PropertyNotFoundException(property);
	}

	// DataSetOperation implementation -----------------------------------
	public final String[] getDataSetNames() { return new String[] { dataSetName }; }
	public final DataSetOperationResult runOperation(DataSetGroup group) throws Exception {
		DataSet dataSet = group.getDataSet(dataSetName);
		// The array is handed over as the dataset returns it, keeping its order and length, with
		// nothing filtered.
		return new GetModelDefinitionsResult(dataSet.getModelDefinitions());
	}
}
