/*
 * Replaces the whole model array of a dataset unit with a given array, and returns a change that
 * restores the array the unit held before. The models travel as a single object-array property
 * through the data object accessors.
 */
package com.torvibex.orbit.system.dataset.operation.change;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetGroup;
import com.torvibex.orbit.core.dataset.DataSetUnit;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.tool.Types;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/** Replaces all the models of a dataset.
 */
public final class SetModels implements DataSetChange {
	// Property definitions
	private static final DataPropertyDefinition modelsProperty = new DataPropertyDefinition("Model","m",Model.class.getName(),true);
	private static final DataPropertyDefinition[] propertyDefinitions = {
		modelsProperty
	};

	/**
	 * Not final, so that setPropertyValue can fill a blank instance made by newDataObject.
	 */
	private Model[] models;

	/**
	 * @param models New models
	 */
	public SetModels(Model[] models) {
		this.models = models;
	}

	/** Creates the change from a data object initializer. */
	public static I_DataObject newDataObject(I_DataObjectInitializer init) {
		// Starts with an empty array, so getDescription works even if the initializer sets no
		// models.
		return init.setPropertyValues(new SetModels(new Model[0]));
	}

	// I_DataObject implementation ---------------------------------------
	public final DataPropertyDefinitionList getPropertyDefinitions() {
		return new DataPropertyDefinitionList(0,propertyDefinitions,null,null);
	}
	/**
	 * The single property is matched by identity; any other definition throws
	 * PropertyNotFoundException.
	 */
	public final void getPropertyValue(DataPropertyDefinition property, I_PropertyValueSetter vs) throws PropertyNotFoundException {
		if (property==modelsProperty) vs.setObjects(models);
		else throw new PropertyNotFoundException(property);
	}
	public final void setPropertyValue(DataPropertyDefinition property, I_PropertyValueGetter vg) throws PropertyNotFoundException,InvalidPropertyValueException {
		// The received objects are copied into a Model array sized by vg.getCount().
		if (property==modelsProperty) models = Types.getTypedArray(vg.getObjects(),new Model[vg.getCount()]);
		else throw new PropertyNotFoundException(property);
	}

	// DataSetChange implementation --------------------------------------
	public final String getDescription() { return "Setting "+models.length+" models"; }
	/**
	 * Both a structure and a content change, because the new models bring their own definitions
	 * and objects.
	 */
	public final boolean isStructureChange() { return true; }
	public final boolean isContentChange() { return true; }
	public final boolean isDisplayChange() { return false; }
	public final boolean readModels() { return false; }
	/**
	 * The current models are not read first: the undo puts back the models the unit held, which
	 * are none when the dataset applies the list without reading its models.
	 */
	public final DataSetChange change(DataSetUnit unit, DataSet dataset, DataSetGroup group) throws Exception {
		// The current array is read before it is replaced, and this array becomes the undo.
		Model[] previous = unit.getModels();
		unit.setModels(models);
		// The undo is another SetModels, so applying it swaps the arrays back and yields a change
		// that reapplies this one.
		return new SetModels(previous);
	}
}
