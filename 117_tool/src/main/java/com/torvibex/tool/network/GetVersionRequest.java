/*
 * Asks a service for its version with no parameters: the data object declares no properties, and
 * each property access throws PropertyNotFoundException, so only its type travels in a request.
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
 * Request for the software version of a service; it is answered with a {@link GetVersionReply}.
 */
public final class GetVersionRequest implements I_DataObject {
	/**
	 * Zero-length array shared by every instance; nothing is declared.
	 */
	private static final DataPropertyDefinition[] definitions = new DataPropertyDefinition[0];

	/**
	 * Creates a version request.
	 */
	public GetVersionRequest() {
	}

	/**
	 * Constructor for data object readers.
	 */
	public GetVersionRequest(I_DataObjectInitializer initializer) throws Exception {
		// Should the initializer try to set a property, setPropertyValue throws and the exception
		// leaves this constructor.
		initializer.setPropertyValues(this);
	}

	@Override
	public DataPropertyDefinitionList getPropertyDefinitions() {
		// Each call wraps the shared empty array in a new list.
		return new DataPropertyDefinitionList(0, definitions, null, null);
	}

	@Override
	public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter) throws PropertyNotFoundException {
		// No properties are declared.
		throw new PropertyNotFoundException(definition);
	}

	@Override
	public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter) throws PropertyNotFoundException, InvalidPropertyValueException {
		// No definition is accepted here, whatever the getter holds.
		throw new PropertyNotFoundException(definition);
	}
}
