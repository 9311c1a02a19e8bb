/*
 * Data object with no properties that asks a service whether it is alive: the class carries the
 * whole meaning, and both accessors throw PropertyNotFoundException for any definition passed to
 * them.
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
 * Request that checks whether a service is alive; it is answered with a {@link CheckReply}.
 */
public final class CheckRequest implements I_DataObject {
	/**
	 * Empty array shared by all instances; it is the only source of the declared properties, so
	 * the list is always empty.
	 */
	private static final DataPropertyDefinition[] definitions = new DataPropertyDefinition[0];

	/**
	 * Creates a check request.
	 */
	public CheckRequest() {
	}

	/**
	 * Constructor for data object readers.
	 */
	public CheckRequest(I_DataObjectInitializer initializer) throws Exception {
		// Setting any property here fails, since setPropertyValue accepts no definition; such an
		// exception propagates out of the constructor.
		initializer.setPropertyValues(this);
	}

	@Override
	public DataPropertyDefinitionList getPropertyDefinitions() {
		// Built fresh on each call around the shared empty array.
		return new DataPropertyDefinitionList(0, definitions, null, null);
	}

	@Override
	public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter) throws PropertyNotFoundException {
		// No properties are declared.
		throw new PropertyNotFoundException(definition);
	}

	@Override
	public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter) throws PropertyNotFoundException, InvalidPropertyValueException {
		// No definition matches, so every call throws.
		throw new PropertyNotFoundException(definition);
	}
}
