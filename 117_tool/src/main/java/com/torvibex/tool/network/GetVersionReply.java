/*
 * Holds a service's version string as a data object with a single string property.
 * getPropertyValue and setPropertyValue read and write the version field, but only for the exact
 * versionDefinition instance. The field is set either by the first constructor or by
 * setPropertyValue.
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
 * Reply to a {@link GetVersionRequest}: the software version of the service.
 */
public final class GetVersionReply implements I_DataObject {
	/**
	 * One static instance shared by every reply; the accessors compare against it by reference
	 * (==), so another DataPropertyDefinition object with the same name is rejected.
	 */
	private static final DataPropertyDefinition versionDefinition = new DataPropertyDefinition("Version", "v", "9", false);
	private static final DataPropertyDefinition[] definitions = { versionDefinition };

	/**
	 * Stays null if the initializer constructor never calls setPropertyValue with
	 * versionDefinition.
	 */
	private String version;

	/**
	 * Creates a reply with a version.
	 */
	public GetVersionReply(String version) {
		this.version = version;
	}

	/**
	 * Constructor for data object readers.
	 */
	public GetVersionReply(I_DataObjectInitializer initializer) throws Exception {
		initializer.setPropertyValues(this);
	}

	@Override
	public DataPropertyDefinitionList getPropertyDefinitions() {
		// The returned list wraps the one-entry array, so versionDefinition is the only property
		// callers can get from it.
		return new DataPropertyDefinitionList(0, definitions, null, null);
	}

	@Override
	public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter) throws PropertyNotFoundException {
		// Reference comparison: only the instance from the definitions array matches.
		if (definition == versionDefinition)
			setter.setString(version);
		else
			throw new PropertyNotFoundException(definition);
	}

	@Override
	public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter) throws PropertyNotFoundException, InvalidPropertyValueException {
		// Replaces the version with whatever string the getter returns.
		if (definition == versionDefinition)
			version = getter.getString();
		else
			throw new PropertyNotFoundException(definition);
	}
}
