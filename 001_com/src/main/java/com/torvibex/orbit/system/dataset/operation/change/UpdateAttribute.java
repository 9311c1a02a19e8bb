/*
 * Replaces one attribute definition inside an attribute set of a model and converts that
 * attribute's stored value in every object, as a reversible dataset change. The fields come from
 * the constructor, or from setPropertyValue after newDataObject. change() then finds the model,
 * set and attribute through StructureChanges, rebuilds the set definition with the new attribute
 * at the same position, and lets replaceSet convert each object's values. It returns another
 * UpdateAttribute that restores the previous definition.
 */
package com.torvibex.orbit.system.dataset.operation.change;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetGroup;
import com.torvibex.orbit.core.dataset.DataSetUnit;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/** Replaces the definition of an attribute of an attribute set; values are converted to the new type.
 */
public final class UpdateAttribute implements DataSetChange {
	// Property definitions
	private static final DataPropertyDefinition modelIdProperty = new DataPropertyDefinition("ModelId","m","5",false);
	private static final DataPropertyDefinition attributeSetNameProperty = new DataPropertyDefinition("AttributeSetName","s","9",false);
	private static final DataPropertyDefinition attributeNameProperty = new DataPropertyDefinition("AttributeName","a","9",false);
	private static final DataPropertyDefinition attributeDefinitionProperty = new DataPropertyDefinition("AttributeDefinition","d",AttributeDefinition.class.getName(),false);
	/**
	 * getPropertyValue and setPropertyValue match a property against these static instances by
	 * reference, so no other instance is recognised; any other property throws
	 * PropertyNotFoundException.
	 */
	private static final DataPropertyDefinition[] propertyDefinitions = {
		modelIdProperty,attributeSetNameProperty,attributeNameProperty,attributeDefinitionProperty
	};

	/**
	 * Not final, since setPropertyValue assigns them after newDataObject has built an instance.
	 */
	private long modelId; private String attributeSetName; private String attributeName; private AttributeDefinition attributeDefinition;

	/**
	 * @param modelId Model to change
	 * @param attributeSetName Attribute set to change
	 * @param attributeName Attribute to replace
	 * @param attributeDefinition New definition of the attribute
	 */
	public UpdateAttribute(long modelId, String attributeSetName, String attributeName, AttributeDefinition attributeDefinition) {
		this.modelId = modelId; this.attributeSetName = attributeSetName; this.attributeName = attributeName; this.attributeDefinition = attributeDefinition;
	}

	/** Creates the change from a data object initializer. */
	public static I_DataObject newDataObject(I_DataObjectInitializer init) {
		// The zero and nulls are placeholders until the initializer sets each property through
		// setPropertyValue.
		return init.setPropertyValues(new UpdateAttribute(0,null,null,null));
	}

	// I_DataObject implementation ---------------------------------------
	public final DataPropertyDefinitionList getPropertyDefinitions() {
		return new DataPropertyDefinitionList(0,propertyDefinitions,null,null);
	}
	public final void getPropertyValue(DataPropertyDefinition property, I_PropertyValueSetter vs) throws PropertyNotFoundException {
		if (property==modelIdProperty) vs.setLong(modelId);
		else if (property==attributeSetNameProperty) vs.setString(attributeSetName);
		else if (property==attributeNameProperty) vs.setString(attributeName);
		else if (property==attributeDefinitionProperty) vs.setObject(attributeDefinition);
		else throw new PropertyNotFoundException(property);
	}
	public final void setPropertyValue(DataPropertyDefinition property, I_PropertyValueGetter vg) throws PropertyNotFoundException,InvalidPropertyValueException {
		if (property==modelIdProperty) modelId = vg.getLong();
		else if (property==attributeSetNameProperty) attributeSetName = vg.getString();
		else if (property==attributeNameProperty) attributeName = vg.getString();
		else if (property==attributeDefinitionProperty) attributeDefinition = (AttributeDefinition)vg.getObject();
		else throw new PropertyNotFoundException(property);
	}

	// DataSetChange implementation --------------------------------------
	public final String getDescription() { return "Updating attribute '"+attributeName+"' of attributeset '"+attributeSetName+"' of model "+modelId; }
	public final boolean isStructureChange() { return true; }
	public final boolean isContentChange() { return false; }
	public final boolean isDisplayChange() { return false; }
	public final boolean readModels() { return true; }
	/**
	 * Throws DataSetChangeException when the model, set or attribute is missing, or when the new
	 * name is taken by another attribute.
	 */
	public final DataSetChange change(DataSetUnit unit, DataSet dataset, DataSetGroup group) throws Exception {
		Model model = StructureChanges.findModel("UpdateAttribute",unit,dataset,modelId);
		AttributeSetDefinition set = StructureChanges.findSet("UpdateAttribute",model.getDefinition(),attributeSetName);
		int index = StructureChanges.indexOf("UpdateAttribute",set,attributeName);
		// Looks up the new name in the current set. A hit at the same index is allowed, so a
		// definition that keeps its name and only changes its type passes this check.
		int other = set.indexOf(attributeDefinition.getName());
		if ((other>=0) && (other!=index))
			throw new DataSetChangeException("UpdateAttribute : Attribute '"+attributeDefinition.getName()+"' already exists in attributeset "+set);
		AttributeDefinition previous = set.get(index);
		// The replacement is written into a copy, not into the array list() returns. rebuild keeps
		// the set id, name, user name and ShouldHaveAttributeSets of the old set.
		AttributeDefinition[] attributes = set.list().clone();
		attributes[index] = attributeDefinition;
		int[] sources = new int[attributes.length];
		// This is an identity mapping: attribute i takes old value i, so the updated attribute
		// keeps its position. replaceSet converts the stored value to the new type, falling back
		// to the default. Example: for [name, height, year] with height replaced by a double
		// height_m, sources is [0,1,2], and each object's second value is converted to a double.
		for (int i=0;i<sources.length;i++) sources[i] = i;
		StructureChanges.replaceSet(model,set,StructureChanges.rebuild(set,attributes),sources);
		// The undo names the attribute by its new name, since that is how it is found after this
		// change, and carries the previous definition. When applied, it converts the values back
		// in the same way.
		return new UpdateAttribute(modelId,attributeSetName,attributeDefinition.getName(),previous);
	}
}
