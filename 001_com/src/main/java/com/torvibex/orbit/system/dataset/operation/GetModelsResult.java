/*
 * Carries the models produced by GetModelsOperation as a data object with one property that holds
 * several values. The constructor stores the given array as it is, and getModels returns that same
 * array. When the object is rebuilt from an initializer, setPropertyValue replaces the array with
 * one built from the getter's objects.
 */
package com.torvibex.orbit.system.dataset.operation;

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

/**
 * Result of a {@link GetModelsOperation}.
 */
public final class GetModelsResult implements DataSetOperationResult {
	// Property definitions
	private static final DataPropertyDefinition modelsProperty = new DataPropertyDefinition("Models","m",Model.class.getName(),true);
	/**
	 * Holds the single Models definition, which both getPropertyValue and setPropertyValue compare
	 * against by identity.
	 */
	private static final DataPropertyDefinition[] propertyDefinitions = { modelsProperty };

	/**
	 * This is the array reference passed in or built by setPropertyValue, not a copy; it is empty
	 * when a requested single model was not found.
	 */
	private Model[] models;

	/**
	 * @param models Value carried by the result
	 */
	public GetModelsResult(Model[] models) {
		this.models = models;
	}

	/** Creates the result from a data object initializer. */
	public static I_DataObject newDataObject(I_DataObjectInitializer init) {
		// Starts from an empty array, so a result whose initializer never sets Models reads back
		// as zero models rather than null.
		return init.setPropertyValues(new GetModelsResult(new Model[0]));
	}

	// I_DataObject implementation ---------------------------------------
	public final DataPropertyDefinitionList getPropertyDefinitions() {
		return new DataPropertyDefinitionList(0,propertyDefinitions,null,null);
	}
	public final void getPropertyValue(DataPropertyDefinition property, I_PropertyValueSetter vs) throws PropertyNotFoundException {
		// Any other definition, even one with the same name, throws PropertyNotFoundException,
		// because matching uses ==.
		if (property==modelsProperty) vs.setObjects(models);
		else throw new PropertyNotFoundException(property);
	}
	public final void setPropertyValue(DataPropertyDefinition property, I_PropertyValueGetter vg) throws PropertyNotFoundException,InvalidPropertyValueException {
		// A new Model array of vg.getCount() elements is handed to Types.getTypedArray together
		// with the received objects, and what that call returns becomes the stored array.
		if (property==modelsProperty) models = Types.getTypedArray(vg.getObjects(),new Model[vg.getCount()]);
		else throw new PropertyNotFoundException(property);
	}

	/** @return Value carried by the result */
	public final Model[] getModels() { return models; }
}
