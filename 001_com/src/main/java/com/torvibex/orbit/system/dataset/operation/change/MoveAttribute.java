/*
 * Swaps one attribute with its neighbour in an attribute set of a model, as a change that can be
 * sent as a data object and whose undo is the same move in the other direction. The property
 * accessors match definitions by identity against the static instances below. change() finds the
 * model, the set and the attribute's index through StructureChanges, builds the swapped attribute
 * list and an index map, and hands both to StructureChanges.replaceSet together with the rebuilt
 * set.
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

/** Moves an attribute one place up or down in its attribute set.
 */
public final class MoveAttribute implements DataSetChange {
	// Property definitions
	private static final DataPropertyDefinition modelIdProperty = new DataPropertyDefinition("ModelId","m","5",false);
	private static final DataPropertyDefinition attributeSetNameProperty = new DataPropertyDefinition("AttributeSetName","s","9",false);
	private static final DataPropertyDefinition attributeNameProperty = new DataPropertyDefinition("AttributeName","a","9",false);
	private static final DataPropertyDefinition downProperty = new DataPropertyDefinition("Down","d","1",false);
	/**
	 * getPropertyValue and setPropertyValue compare against these exact instances with ==, so a
	 * caller must pass one of these objects; an equal but separate definition throws
	 * PropertyNotFoundException.
	 */
	private static final DataPropertyDefinition[] propertyDefinitions = {
		modelIdProperty,attributeSetNameProperty,attributeNameProperty,downProperty
	};

	/**
	 * Not final, so that setPropertyValue can fill a blank instance made by newDataObject.
	 */
	private long modelId; private String attributeSetName; private String attributeName; private boolean down;

	/**
	 * @param modelId Model to change
	 * @param attributeSetName Attribute set to change
	 * @param attributeName Attribute to move
	 * @param down True to move it one place down, false one place up
	 */
	public MoveAttribute(long modelId, String attributeSetName, String attributeName, boolean down) {
		this.modelId = modelId; this.attributeSetName = attributeSetName; this.attributeName = attributeName; this.down = down;
	}

	/** Creates the change from a data object initializer. */
	public static I_DataObject newDataObject(I_DataObjectInitializer init) {
		// The placeholder values stay for any property the initializer does not set; a missing
		// name would then show as null in getDescription and reach the StructureChanges lookups as
		// null.
		return init.setPropertyValues(new MoveAttribute(0,null,null,false));
	}

	// I_DataObject implementation ---------------------------------------
	public final DataPropertyDefinitionList getPropertyDefinitions() {
		return new DataPropertyDefinitionList(0,propertyDefinitions,null,null);
	}
	/**
	 * Any definition other than the four above throws PropertyNotFoundException.
	 */
	public final void getPropertyValue(DataPropertyDefinition property, I_PropertyValueSetter vs) throws PropertyNotFoundException {
		if (property==modelIdProperty) vs.setLong(modelId);
		else if (property==attributeSetNameProperty) vs.setString(attributeSetName);
		else if (property==attributeNameProperty) vs.setString(attributeName);
		else if (property==downProperty) vs.setBoolean(down);
		else throw new PropertyNotFoundException(property);
	}
	public final void setPropertyValue(DataPropertyDefinition property, I_PropertyValueGetter vg) throws PropertyNotFoundException,InvalidPropertyValueException {
		if (property==modelIdProperty) modelId = vg.getLong();
		else if (property==attributeSetNameProperty) attributeSetName = vg.getString();
		else if (property==attributeNameProperty) attributeName = vg.getString();
		else if (property==downProperty) down = vg.getBoolean();
		else throw new PropertyNotFoundException(property);
	}

	// DataSetChange implementation --------------------------------------
	public final String getDescription() { return "Moving attribute '"+attributeName+"' "+(down ? "down" : "up")+" in attributeset '"+attributeSetName+"' of model "+modelId; }
	/**
	 * A structure change only: the attribute order changes, but no objects are added or removed.
	 */
	public final boolean isStructureChange() { return true; }
	public final boolean isContentChange() { return false; }
	public final boolean isDisplayChange() { return false; }
	/**
	 * True because change() looks the model up in the unit before moving anything.
	 */
	public final boolean readModels() { return true; }
	/**
	 * Throws DataSetChangeException when the model, set or attribute is missing. An attribute
	 * already first (up) or last (down) stays in place, and null is returned as there is nothing
	 * to undo.
	 */
	public final DataSetChange change(DataSetUnit unit, DataSet dataset, DataSetGroup group) throws Exception {
		Model model = StructureChanges.findModel("MoveAttribute",unit,dataset,modelId);
		AttributeSetDefinition set = StructureChanges.findSet("MoveAttribute",model.getDefinition(),attributeSetName);
		int index = StructureChanges.indexOf("MoveAttribute",set,attributeName);
		// The target is the neighbour on the chosen side; for example index 2 gives 3 when moving
		// down and 1 when moving up.
		int target = down ? index+1 : index-1;
		// Index 0 moving up gives -1, and the last index (size-1) moving down gives size; both
		// leave the set unchanged.
		if ((target<0) || (target>=set.size())) return null;
		// Swaps on a clone, so the array that list() returned is not modified.
		AttributeDefinition[] attributes = set.list().clone();
		attributes[index] = attributes[target];
		// Reads set.get(index) rather than attributes[index], because the line above has already
		// overwritten that slot.
		attributes[target] = set.get(index);
		// sources starts as the identity map, so every attribute that is not moved keeps its own
		// old index.
		int[] sources = new int[attributes.length];
		for (int i=0;i<sources.length;i++) sources[i] = i;
		// After the swap, sources[p] holds the old position of the attribute now at position p;
		// for a set of 4 with index 1 moving down this gives {0,2,1,3}.
		sources[index] = target;
		sources[target] = index;
		StructureChanges.replaceSet(model,set,StructureChanges.rebuild(set,attributes),sources);
		// The attribute now sits at target, so the opposite move carries it back to index and
		// restores the original order.
		return new MoveAttribute(modelId,attributeSetName,attributeName,!down);
	}
}
