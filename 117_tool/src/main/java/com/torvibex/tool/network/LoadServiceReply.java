/*
 * Property-free data object that confirms a load request; its type is its whole content, and both
 * accessors answer every definition with PropertyNotFoundException.
 */
package com.torvibex.tool.network;

import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/**
 * Reply to a {@link LoadServiceRequest}: the service is loaded (or was loaded already).
 */
public final class LoadServiceReply implements I_DataObject {
	/**
	 * Shared zero-length array, so this reply declares no properties.
	 */
	private static final DataPropertyDefinition[] definitions = new DataPropertyDefinition[0];

	/**
	 * Creates a load reply.
	 */
	public LoadServiceReply() {
	}

	/**
	 * Constructor for data object readers.
	 */
	public LoadServiceReply(I_DataObjectInitializer initializer) throws Exception {
		// Because setPropertyValue rejects all definitions, any property the initializer tries to
		// set raises an exception that this constructor passes on.
		initializer.setPropertyValues(this);
	}

	@Override
	public DataPropertyDefinitionList getPropertyDefinitions() {
		// A new list is created per call over the shared empty array.
		return new DataPropertyDefinitionList(0, definitions, null, null);
	}

	@Override
	public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter) throws PropertyNotFoundException {
		// No properties are declared.
		throw new PropertyNotFoundException(definition);
	}

	@Override
	public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter) throws PropertyNotFoundException, InvalidPropertyValueException {
		// Rejects every definition, matching the empty list above.
		throw new PropertyNotFoundException(definition);
	}
}
