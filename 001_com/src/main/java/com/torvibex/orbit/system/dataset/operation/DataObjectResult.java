/*
 * Carries an arbitrary data object back as an operation result under one property, so any
 * I_DataObject can travel where a DataSetOperationResult is expected. The value goes out through
 * setObject in getPropertyValue and comes back through getObject in setPropertyValue;
 * newDataObject starts from a result holding null.
 */
package com.torvibex.orbit.system.dataset.operation;

import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/**
 * Result holding any data object.
 */
public final class DataObjectResult implements DataSetOperationResult {
	// Property definitions
	private static final DataPropertyDefinition resultProperty = new DataPropertyDefinition("Result","r",I_DataObject.class.getName(),false);
	private static final DataPropertyDefinition[] propertyDefinitions = { resultProperty };

	private I_DataObject result;

	/**
	 * @param result Value carried by the result
	 */
	public DataObjectResult(I_DataObject result) {
		this.result = result;
	}

	/** Creates the result from a data object initializer. */
	public static I_DataObject newDataObject(I_DataObjectInitializer init) {
		return init.setPropertyValues(new DataObjectResult(null));
	}

	// I_DataObject implementation ---------------------------------------
	public final DataPropertyDefinitionList getPropertyDefinitions() {
		return new DataPropertyDefinitionList(0,propertyDefinitions,null,null);
	}
	public final void getPropertyValue(DataPropertyDefinition property, I_PropertyValueSetter vs) throws PropertyNotFoundException {
		// Properties are matched by identity, so only the static resultProperty instance is
		// accepted; any other definition throws PropertyNotFoundException.
		if (property==resultProperty) vs.setObject(result);
		else throw new PropertyNotFoundException(property);
	}
	public final void setPropertyValue(DataPropertyDefinition property, I_PropertyValueGetter vg) throws PropertyNotFoundException,InvalidPropertyValueException {
		// getObject already yields an I_DataObject here, so no cast is needed, unlike the typed
		// object fields of FilterObjectsOperation.
		if (property==resultProperty) result = vg.getObject();
		else throw new PropertyNotFoundException(property);
	}

	/** @return Value carried by the result */
	public final I_DataObject getResult() { return result; }
}
