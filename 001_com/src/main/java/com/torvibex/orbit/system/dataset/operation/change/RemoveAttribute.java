/*
 * Removes one attribute definition from an attribute set of a model and keeps the others in their
 * order. change() finds the model, the set and the index through StructureChanges, copies every
 * other attribute into a new list with a parallel array of old positions, and passes both to
 * StructureChanges.replaceSet with the rebuilt set. The undo is an AddAttribute that carries the
 * removed definition and the index it held.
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

/** Removes an attribute from an attribute set of a model, with its values.
 */
public final class RemoveAttribute implements DataSetChange {
	// Property definitions
	private static final DataPropertyDefinition modelIdProperty = new DataPropertyDefinition("ModelId","m","5",false);
	private static final DataPropertyDefinition attributeSetNameProperty = new DataPropertyDefinition("AttributeSetName","s","9",false);
	private static final DataPropertyDefinition attributeNameProperty = new DataPropertyDefinition("AttributeName","a","9",false);
	private static final DataPropertyDefinition[] propertyDefinitions = {
		modelIdProperty,attributeSetNameProperty,attributeNameProperty
	};

	/**
	 * Not final, so that setPropertyValue can fill a blank instance made by newDataObject.
	 */
	private long modelId; private String attributeSetName; private String attributeName;

	/**
	 * @param modelId Model to change
	 * @param attributeSetName Attribute set to change
	 * @param attributeName Attribute to remove
	 */
	public RemoveAttribute(long modelId, String attributeSetName, String attributeName) {
		this.modelId = modelId; this.attributeSetName = attributeSetName; this.attributeName = attributeName;
	}

	/** Creates the change from a data object initializer. */
	public static I_DataObject newDataObject(I_DataObjectInitializer init) {
		// The placeholder values stay for any property the initializer does not set.
		return init.setPropertyValues(new RemoveAttribute(0,null,null));
	}

	// I_DataObject implementation ---------------------------------------
	public final DataPropertyDefinitionList getPropertyDefinitions() {
		return new DataPropertyDefinitionList(0,propertyDefinitions,null,null);
	}
	/**
	 * Properties are matched by identity with the static definitions; any other definition throws
	 * PropertyNotFoundException.
	 */
	public final void getPropertyValue(DataPropertyDefinition property, I_PropertyValueSetter vs) throws PropertyNotFoundException {
		if (property==modelIdProperty) vs.setLong(modelId);
		else if (property==attributeSetNameProperty) vs.setString(attributeSetName);
		else if (property==attributeNameProperty) vs.setString(attributeName);
		else throw new PropertyNotFoundException(property);
	}
	public final void setPropertyValue(DataPropertyDefinition property, I_PropertyValueGetter vg) throws PropertyNotFoundException,InvalidPropertyValueException {
		if (property==modelIdProperty) modelId = vg.getLong();
		else if (property==attributeSetNameProperty) attributeSetName = vg.getString();
		else if (property==attributeNameProperty) attributeName = vg.getString();
		else throw new PropertyNotFoundException(property);
	}

	// DataSetChange implementation --------------------------------------
	public final String getDescription() { return "Removing attribute '"+attributeName+"' from attributeset '"+attributeSetName+"' of model "+modelId; }
	public final boolean isStructureChange() { return true; }
	public final boolean isContentChange() { return false; }
	public final boolean isDisplayChange() { return false; }
	/**
	 * True because change() looks the model up in the unit before removing anything.
	 */
	public final boolean readModels() { return true; }
	/**
	 * Throws DataSetChangeException when the model, set or attribute is missing. The undo adds
	 * the attribute back at its place, with default values.
	 */
	public final DataSetChange change(DataSetUnit unit, DataSet dataset, DataSetGroup group) throws Exception {
		Model model = StructureChanges.findModel("RemoveAttribute",unit,dataset,modelId);
		AttributeSetDefinition set = StructureChanges.findSet("RemoveAttribute",model.getDefinition(),attributeSetName);
		int index = StructureChanges.indexOf("RemoveAttribute",set,attributeName);
		// The removed definition is read before the set is replaced, so the undo can hand it back.
		AttributeDefinition removed = set.get(index);
		ArrayList<AttributeDefinition> attributes = new ArrayList<AttributeDefinition>();
		// One entry fewer than the set; for a set of 4 with index 1 the kept attributes are the
		// old 0, 2 and 3, and sources becomes {0,2,3}.
		int[] sources = new int[set.size()-1];
		// j advances only for kept attributes, so sources[j] is the old position of the attribute
		// at new position j.
		for (int i=0,j=0;i<set.size();i++) {
			if (i==index) continue;
			attributes.add(set.get(i)); sources[j++] = i;
		}
		StructureChanges.replaceSet(model,set,StructureChanges.rebuild(set,attributes.toArray(new AttributeDefinition[0])),sources);
		// The old index is kept, so the undo inserts the attribute at the place it held and the
		// other attributes regain their positions.
		return new AddAttribute(modelId,attributeSetName,index,removed);
	}
}
