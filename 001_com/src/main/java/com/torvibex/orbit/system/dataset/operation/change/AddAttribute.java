/*
 * Inserts one attribute definition into a named attribute set of one model in a dataset unit, and
 * returns the change that undoes it. change finds the model and set through StructureChanges and
 * rejects a name the set already holds. It then builds the new attribute list together with a
 * sources array: for each new position, that array gives the old position supplying its values, or
 * -1 for the inserted attribute. StructureChanges.rebuild and replaceSet apply the two. The
 * returned RemoveAttribute names the same model, set and attribute.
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

import java.util.ArrayList;

/** Inserts an attribute in an attribute set of a model; existing objects get its default value.
 */
public final class AddAttribute implements DataSetChange {
	// Property definitions
	private static final DataPropertyDefinition modelIdProperty = new DataPropertyDefinition("ModelId","m","5",false);
	private static final DataPropertyDefinition attributeSetNameProperty = new DataPropertyDefinition("AttributeSetName","s","9",false);
	private static final DataPropertyDefinition indexProperty = new DataPropertyDefinition("Index","i","4",false);
	private static final DataPropertyDefinition attributeDefinitionProperty = new DataPropertyDefinition("AttributeDefinition","d",AttributeDefinition.class.getName(),false);
	private static final DataPropertyDefinition[] propertyDefinitions = {
		modelIdProperty,attributeSetNameProperty,indexProperty,attributeDefinitionProperty
	};

	/**
	 * index may be out of range; change clamps it instead of rejecting it.
	 */
	private long modelId; private String attributeSetName; private int index; private AttributeDefinition attributeDefinition;

	/**
	 * @param modelId Model to change
	 * @param attributeSetName Attribute set to change
	 * @param index Position of the new attribute (clamped to the set)
	 * @param attributeDefinition New attribute
	 */
	public AddAttribute(long modelId, String attributeSetName, int index, AttributeDefinition attributeDefinition) {
		this.modelId = modelId; this.attributeSetName = attributeSetName; this.index = index; this.attributeDefinition = attributeDefinition;
	}

	/** Creates the change from a data object initializer. */
	public static I_DataObject newDataObject(I_DataObjectInitializer init) {
		// Builds a blank change with model 0, no set name, index 0 and no attribute; the
		// initializer is expected to set the rest.
		return init.setPropertyValues(new AddAttribute(0,null,0,null));
	}

	// I_DataObject implementation ---------------------------------------
	public final DataPropertyDefinitionList getPropertyDefinitions() {
		return new DataPropertyDefinitionList(0,propertyDefinitions,null,null);
	}
	public final void getPropertyValue(DataPropertyDefinition property, I_PropertyValueSetter vs) throws PropertyNotFoundException {
		// Matches definitions by identity, like the other data objects here.
		if (property==modelIdProperty) vs.setLong(modelId);
		else if (property==attributeSetNameProperty) vs.setString(attributeSetName);
		else if (property==indexProperty) vs.setInt(index);
		else if (property==attributeDefinitionProperty) vs.setObject(attributeDefinition);
		else throw new PropertyNotFoundException(property);
	}
	public final void setPropertyValue(DataPropertyDefinition property, I_PropertyValueGetter vg) throws PropertyNotFoundException,InvalidPropertyValueException {
		if (property==modelIdProperty) modelId = vg.getLong();
		else if (property==attributeSetNameProperty) attributeSetName = vg.getString();
		else if (property==indexProperty) index = vg.getInt();
		else if (property==attributeDefinitionProperty) attributeDefinition = (AttributeDefinition)vg.getObject();
		else throw new PropertyNotFoundException(property);
	}

	// DataSetChange implementation --------------------------------------
	public final String getDescription() { return "Adding attribute '"+attributeDefinition.getName()+"' to attributeset '"+attributeSetName+"' of model "+modelId; }
	/**
	 * Marked as a structure change that needs models read, and as neither a content change nor a
	 * display change.
	 */
	public final boolean isStructureChange() { return true; }
	public final boolean isContentChange() { return false; }
	public final boolean isDisplayChange() { return false; }
	public final boolean readModels() { return true; }
	/**
	 * Throws DataSetChangeException when the model or set is missing, or the set already has an
	 * attribute of that name.
	 */
	public final DataSetChange change(DataSetUnit unit, DataSet dataset, DataSetGroup group) throws Exception {
		// Both lookups throw when their target is missing, so the later steps use model and set
		// without null checks.
		Model model = StructureChanges.findModel("AddAttribute",unit,dataset,modelId);
		AttributeSetDefinition set = StructureChanges.findSet("AddAttribute",model.getDefinition(),attributeSetName);
		// The duplicate check is by attribute name only; it runs before anything is changed, so a
		// rejected call leaves the set as it was.
		if (set.indexOf(attributeDefinition.getName())>=0)
			throw new DataSetChangeException("AddAttribute : Attribute '"+attributeDefinition.getName()+"' already exists in attributeset "+set);
		// Clamps index into 0..size. For a set of 3 attributes, index 7 becomes 3 (append) and
		// index -2 becomes 0 (prepend).
		int at = Math.max(0,Math.min(index,set.size()));
		ArrayList<AttributeDefinition> attributes = new ArrayList<AttributeDefinition>();
		// There is one slot per old attribute plus one for the inserted attribute.
		int[] sources = new int[set.size()+1];
		// j moves forward only on old attributes. For set [A,B,C] with at=1 this gives attributes
		// [A,new,B,C] and sources [0,-1,1,2].
		for (int i=0,j=0;i<sources.length;i++) {
			if (i==at) { attributes.add(attributeDefinition); sources[i] = -1; }
			else { attributes.add(set.get(j)); sources[i] = j++; }
		}
		// The rebuilt set and the sources array go to replaceSet together, so each object's values
		// can follow the new order while the inserted slot, marked -1, has no old value.
		StructureChanges.replaceSet(model,set,StructureChanges.rebuild(set,attributes.toArray(new AttributeDefinition[0])),sources);
		// The inverse change identifies the attribute by name, which the duplicate check above has
		// made unique within the set.
		return new RemoveAttribute(modelId,attributeSetName,attributeDefinition.getName());
	}
}
