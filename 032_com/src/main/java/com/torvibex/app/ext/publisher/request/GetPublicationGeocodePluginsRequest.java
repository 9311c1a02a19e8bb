/*
 * Holds a login identifier as its only property, "LoginIdentifier", for a request listing the
 * publication geocode plugins. The sender builds it from the identifier and the data object layer
 * reads it through getPropertyValue. The receiver rebuilds it with the initializer constructor,
 * which sets the field through setPropertyValue.
 */
package com.torvibex.app.ext.publisher.request;

import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/**
 * Request to get the list of defined publication geocode plugins.
 */
public final class GetPublicationGeocodePluginsRequest implements I_DataObject {
	/**
	 * Compared by reference in both accessors; its last argument is false, paired with setString
	 * and getString rather than the array accessors.
	 */
	private static final DataPropertyDefinition loginIdentifierProperty = new DataPropertyDefinition("LoginIdentifier", "i", "9", false); 
	private static final DataPropertyDefinition[] propertyDefinitions = { loginIdentifierProperty };

	/**
	 * Null until set by the constructor or by setPropertyValue.
	 */
	private String loginIdentifier;

	/**
	 * Get the login identifier.
	 * @return Login identifier.
	 */
	public final String getLoginIdentifier() {
		// Returns whatever was last stored, including null.
		return loginIdentifier;
	}

	/**
	 * Constructor.
	 * @param loginIdentifier Login identifier.
	 */
	public GetPublicationGeocodePluginsRequest(String loginIdentifier) {
		this.loginIdentifier = loginIdentifier;
	}

	/**
	 * Data object initializer constructor.
	 * @param initializer Initializer.
	 * @throws Exception Exception.
	 */
	public GetPublicationGeocodePluginsRequest(I_DataObjectInitializer initializer) throws Exception {
		// loginIdentifier remains null unless the initializer sets loginIdentifierProperty.
		initializer.setPropertyValues(this);
	}
	
	@Override
	public final DataPropertyDefinitionList getPropertyDefinitions() {
		// Builds a fresh list each call over the shared one-entry static array.
		return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
	}

	@Override
	public final void getPropertyValue(DataPropertyDefinition propertyDefinition, I_PropertyValueSetter valueSetter) throws PropertyNotFoundException {
		if (propertyDefinition == loginIdentifierProperty) {
			// A null identifier is written out as it is; nothing here checks it.
			valueSetter.setString(loginIdentifier);
		}
		else {
			// Raised for any definition that is not the exact static instance.
			throw new PropertyNotFoundException(propertyDefinition);
		}
	}

	@Override
	public final void setPropertyValue(DataPropertyDefinition propertyDefinition, I_PropertyValueGetter valueGetter) throws PropertyNotFoundException, InvalidPropertyValueException {
		if (propertyDefinition == loginIdentifierProperty) {
			// Replaces any identifier passed to the first constructor.
			loginIdentifier = valueGetter.getString();
		}
		else {
			throw new PropertyNotFoundException(propertyDefinition);
		}
	}
}
