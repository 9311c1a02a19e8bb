/*
 * Holds a login identifier string as its only property, "LoginIdentifier", for a configuration
 * request to the publisher service. The sender builds it from the identifier and the data object
 * layer reads it through getPropertyValue. The receiver rebuilds it with the initializer
 * constructor, which sets the field through setPropertyValue.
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
 * Request to get the configuration of the 'publisher' global service.
 */
public class GetConfigurationRequest implements I_DataObject {
	/**
	 * Matched by reference in both accessors; like the other single-string properties in these
	 * requests its last argument is false, and it is read and written with setString and
	 * getString.
	 */
	private static final DataPropertyDefinition loginIdentifierProperty = new DataPropertyDefinition("LoginIdentifier", "i", "9", false); 
	private static final DataPropertyDefinition[] propertyDefinitions = { loginIdentifierProperty };

	/**
	 * Null until set by the first constructor or by setPropertyValue.
	 */
	private String loginIdentifier;

	/**
	 * Get the login identifier.
	 * @return Login identifier.
	 */
	public String getLoginIdentifier() {
		return loginIdentifier;
	}

	/**
	 * Constructor.
	 * @param loginIdentifier Login identifier.
	 */
	public GetConfigurationRequest(String loginIdentifier) {
		this.loginIdentifier = loginIdentifier;
	}

	/**
	 * Data object initializer constructor.
	 * @param initializer Initializer.
	 * @throws Exception Exception.
	 */
	public GetConfigurationRequest(I_DataObjectInitializer initializer) throws Exception {
		// If the initializer never sets loginIdentifierProperty, loginIdentifier stays null.
		initializer.setPropertyValues(this);
	}
	
	@Override
	public DataPropertyDefinitionList getPropertyDefinitions() {
		// Fresh list per call over the one static array shared by every request.
		return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
	}

	@Override
	public void getPropertyValue(DataPropertyDefinition propertyDefinition, I_PropertyValueSetter valueSetter) throws PropertyNotFoundException {
		if (propertyDefinition == loginIdentifierProperty) {
			// A null identifier is passed on as it is; nothing here checks it.
			valueSetter.setString(loginIdentifier);
		}
		else {
			// Any other definition, including one with the same name but a different instance, is
			// rejected.
			throw new PropertyNotFoundException(propertyDefinition);
		}
	}

	@Override
	public void setPropertyValue(DataPropertyDefinition propertyDefinition, I_PropertyValueGetter valueGetter) throws PropertyNotFoundException, InvalidPropertyValueException {
		if (propertyDefinition == loginIdentifierProperty) {
			// Overwrites any identifier given to the constructor.
			loginIdentifier = valueGetter.getString();
		}
		else {
			throw new PropertyNotFoundException(propertyDefinition);
		}
	}
}
