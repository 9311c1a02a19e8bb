/*
 * Holds a login identifier and a catalog type string as a request object whose two fields are read
 * and written by property through I_DataObject. It is built directly from both values or by an
 * initializer handed the new object. getPropertyDefinitions names the two properties. The dispatch
 * methods move each string between its field and the setter or getter, matching definitions by
 * reference.
 */
package com.torvibex.app.ext.catalog.request;

import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

public class GetDeclarationListRequest implements I_DataObject {
	private static final DataPropertyDefinition loginIdentifierProperty = new DataPropertyDefinition("LoginIdentifier", "i", "9", false);
	private static final DataPropertyDefinition catalogTypeProperty = new DataPropertyDefinition("CatalogType", "c", "9", false);
	/**
	 * Array order sets the order of the list from getPropertyDefinitions. A property added here
	 * also needs a branch in both dispatch methods.
	 */
	private static final DataPropertyDefinition[] propertyDefinitions = {loginIdentifierProperty, catalogTypeProperty};

	private String loginIdentifier;
	private String catalogType;

	/**
	 * @param loginIdentifier Id of the user who sends the request
	 * @param archive Type of the requested catalog
	 */
	public GetDeclarationListRequest(String loginIdentifier, String archive) {
		// The value passed as archive is stored as the catalog type; neither argument is checked
		// for null.
		this.loginIdentifier = loginIdentifier;
		this.catalogType = archive;
	}

	/**
	 * Constructor to use for initialising the object.
	 * 
	 * @param initializer
	 *            the object used to initialize the property values of the message.
	 * @throws Exception if the initialization fails
	 */
	public GetDeclarationListRequest(I_DataObjectInitializer initializer) throws Exception {
		// Both fields start null and stay null unless the initializer supplies them.
		initializer.setPropertyValues(this);
	}

	@Override
	public DataPropertyDefinitionList getPropertyDefinitions() {
		return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
	}

	/**
	 * Both properties are strings, so each is sent with setString. Any other definition throws
	 * PropertyNotFoundException, even one equal in content, because matching uses ==.
	 */
	@Override
	public void getPropertyValue(DataPropertyDefinition dataPropertyDefinition, I_PropertyValueSetter propertyValueSetter) throws PropertyNotFoundException {
		if (dataPropertyDefinition == catalogTypeProperty) {
			(propertyValueSetter).setString(catalogType);
		}
		else if (dataPropertyDefinition == loginIdentifierProperty) {
			(propertyValueSetter).setString(loginIdentifier);
		}
		else {
			throw new PropertyNotFoundException(dataPropertyDefinition);
		}
	}

	/**
	 * Uses the same identity matching as getPropertyValue and reads both values with getString.
	 */
	@Override
	public void setPropertyValue(DataPropertyDefinition dataPropertyDefinition, I_PropertyValueGetter propertyValueGetter) throws PropertyNotFoundException, InvalidPropertyValueException {
		if (dataPropertyDefinition == catalogTypeProperty) {
			this.catalogType = (propertyValueGetter).getString();
		}
		else if (dataPropertyDefinition == loginIdentifierProperty) {
			this.loginIdentifier = (propertyValueGetter).getString();
		}
		else {
			throw new PropertyNotFoundException(dataPropertyDefinition);
		}
	}

	public String getLoginIdentifier(){
		return this.loginIdentifier;
	}

	public String getCatalogType(){
		return this.catalogType;
	}
}
