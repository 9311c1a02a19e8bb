package com.torvibex.orbit.system.dataset.operation.change;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetGroup;
import com.torvibex.orbit.core.dataset.DataSetUnit;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeRestriction;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.attribute.AttributeValue;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/** Sets one attribute to the same value in every object of a model that matches a restriction. The restriction is not a data object and is not stored with the change.
 */
public final class UpdateAttributeValue implements DataSetChange {
	// Property definitions
	private static final DataPropertyDefinition modelIdProperty = new DataPropertyDefinition("ModelId","m","5",false);
	private static final DataPropertyDefinition attributeSetNameProperty = new DataPropertyDefinition("AttributeSetName","s","9",false);
	private static final DataPropertyDefinition attributeNameProperty = new DataPropertyDefinition("AttributeName","a","9",false);
	private static final DataPropertyDefinition valueProperty = new DataPropertyDefinition("Value","v","10",false);
	private static final DataPropertyDefinition[] propertyDefinitions = {
		modelIdProperty,attributeSetNameProperty,attributeNameProperty,valueProperty
	};

	private long modelId; private String attributeSetName; private String attributeName; private Object value;
	private AttributeRestriction restriction;

	/**
	 * @param modelId Model to change
	 * @param attributeSetName Attribute set of the attribute
	 * @param attributeName Attribute to set
	 * @param value Value to set (converted to the attribute type)
	 * @param restriction Objects to change (null for all objects of the model)
	 */
	public UpdateAttributeValue(long modelId, String attributeSetName, String attributeName, Object value, AttributeRestriction restriction) {
		this.modelId = modelId; this.attributeSetName = attributeSetName; this.attributeName = attributeName; this.value = value;
		this.restriction = restriction;
	}

	/** Creates the change from a data object initializer. */
	public static I_DataObject newDataObject(I_DataObjectInitializer init) {
		return init.setPropertyValues(new UpdateAttributeValue(0,null,null,null,null));
	}

	// I_DataObject implementation ---------------------------------------
	public final DataPropertyDefinitionList getPropertyDefinitions() {
		return new DataPropertyDefinitionList(0,propertyDefinitions,null,null);
	}
	public final void getPropertyValue(DataPropertyDefinition property, I_PropertyValueSetter vs) throws PropertyNotFoundException {
		if (property==modelIdProperty) vs.setLong(modelId);
		else if (property==attributeSetNameProperty) vs.setString(attributeSetName);
		else if (property==attributeNameProperty) vs.setString(attributeName);
		else if (property==valueProperty) vs.setVariant(value);
		else throw new PropertyNotFoundException(property);
	}
	public final void setPropertyValue(DataPropertyDefinition property, I_PropertyValueGetter vg) throws PropertyNotFoundException,InvalidPropertyValueException {
		if (property==modelIdProperty) modelId = vg.getLong();
		else if (property==attributeSetNameProperty) attributeSetName = vg.getString();
		else if (property==attributeNameProperty) attributeName = vg.getString();
		else if (property==valueProperty) value = vg.getVariant();
		else throw new PropertyNotFoundException(property);
	}

	// DataSetChange implementation --------------------------------------
	public final String getDescription() { return "Setting attribute '"+attributeSetName+":"+attributeName+"' to '"+value+"' in model "+modelId; }
	public final boolean isStructureChange() { return false; }
	public final boolean isContentChange() { return true; }
	public final boolean isDisplayChange() { return false; }
	public final boolean readModels() { return true; }
	/**
	 * Throws DataSetChangeException when the model, set or attribute is missing. Every attribute
	 * set row of the matching objects is set; the previous values are not kept, so the change
	 * returns no undo.
	 */
	public final DataSetChange change(DataSetUnit unit, DataSet dataset, DataSetGroup group) throws Exception {
		Model model = StructureChanges.findModel("UpdateAttributeValue",unit,dataset,modelId);
		ModelDefinition definition = model.getDefinition();
		AttributeSetDefinition set = StructureChanges.findSet("UpdateAttributeValue",definition,attributeSetName);
		int index = StructureChanges.indexOf("UpdateAttributeValue",set,attributeName);
		AttributeDefinition attribute = set.get(index);
		Object converted = AttributeValue.convert(value,attribute.getType(),attribute.getDefaultValue());
		for (int i=0;i<model.getObjectCount();i++) {
			SpatialInformationObject object = model.getObject(i);
			if ((restriction!=null) && !restriction.checkObject(dataset,definition,object)) continue;
			for (int s=0;s<object.getAttributeSetCount();s++) {
				AttributeSet attributeSet = object.getAttributeSetAt(s);
				if (attributeSet.getSetDefinitionId()==set.getId()) attributeSet.setObject(set,index,converted);
			}
		}
		return null;
	}
}
