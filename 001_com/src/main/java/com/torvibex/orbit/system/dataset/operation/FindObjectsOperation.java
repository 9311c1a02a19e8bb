package com.torvibex.orbit.system.dataset.operation;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetGroup;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.ObjectHolder;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeRestriction;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

import java.util.ArrayList;

/**
 * Collects the objects of every model of a dataset that match an attribute restriction. The
 * restriction is not a data object, so only the dataset name is stored with the operation, which
 * is meant to run where it was made.
 */
public final class FindObjectsOperation implements DataSetOperation {
	// Property definitions
	private static final DataPropertyDefinition dataSetNameProperty = new DataPropertyDefinition("DataSetName","d","9",false);
	private static final DataPropertyDefinition[] propertyDefinitions = { dataSetNameProperty };

	private String dataSetName; private AttributeRestriction attributeRestriction;

	/**
	 * @param dataSetName Dataset to search
	 * @param attributeRestriction Restriction the objects must match
	 */
	public FindObjectsOperation(String dataSetName, AttributeRestriction attributeRestriction) {
		this.dataSetName = dataSetName; this.attributeRestriction = attributeRestriction;
	}

	/** Creates the operation from a data object initializer. */
	public static I_DataObject newDataObject(I_DataObjectInitializer init) {
		return init.setPropertyValues(new FindObjectsOperation(null,null));
	}

	// I_DataObject implementation ---------------------------------------
	public final DataPropertyDefinitionList getPropertyDefinitions() {
		return new DataPropertyDefinitionList(0,propertyDefinitions,null,null);
	}
	public final void getPropertyValue(DataPropertyDefinition property, I_PropertyValueSetter vs) throws PropertyNotFoundException {
		if (property==dataSetNameProperty) vs.setString(dataSetName);
		else throw new PropertyNotFoundException(property);
	}
	public final void setPropertyValue(DataPropertyDefinition property, I_PropertyValueGetter vg) throws PropertyNotFoundException,InvalidPropertyValueException {
		if (property==dataSetNameProperty) dataSetName = vg.getString();
		else throw new PropertyNotFoundException(property);
	}

	/** @return Restriction the objects must match */
	public final AttributeRestriction getAttributeRestriction() { return attributeRestriction; }

	// DataSetOperation implementation -----------------------------------
	public final String[] getDataSetNames() { return new String[] { dataSetName }; }
	public final DataSetOperationResult runOperation(DataSetGroup group) throws Exception {
		DataSet dataSet = group.getDataSet(dataSetName);
		ArrayList<ObjectHolder> holders = new ArrayList<ObjectHolder>();
		ModelDefinition[] definitions = dataSet.getModelDefinitions();
		for (int i=0;i<definitions.length;i++) {
			long modelId = definitions[i].getId();
			SpatialInformationObject[] objects = dataSet.getObjects(modelId,attributeRestriction,null);
			for (int j=0;j<objects.length;j++) holders.add(new ObjectHolder(dataSetName,modelId,objects[j]));
		}
		return new FindObjectsResult(holders.toArray(new ObjectHolder[0]));
	}
}
