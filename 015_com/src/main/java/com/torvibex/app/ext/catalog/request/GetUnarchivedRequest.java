/*
 * Holds a login identifier, a catalog type string and a declaration list as a request object
 * exposed through I_DataObject. Its values come from the three-argument constructor or from an
 * initializer handed the new object. Code working through the interface lists the three
 * definitions with getPropertyDefinitions, reads each value with getPropertyValue and stores
 * incoming ones with setPropertyValue. Both dispatch methods match the static definitions by
 * reference.
 */
package com.torvibex.app.ext.catalog.request;

import com.torvibex.app.ext.catalog.model.DeclarationList;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

public class GetUnarchivedRequest implements I_DataObject {
	private static final DataPropertyDefinition loginIdentifierProperty = new DataPropertyDefinition("LoginIdentifier", "i", "9", false);
	private static final DataPropertyDefinition catalogTypeProperty = new DataPropertyDefinition("CatalogType", "c", "9", false);
	/**
	 * Its type string is the class name of DeclarationList, the same type that setPropertyValue
	 * casts incoming objects to.
	 */
	private static final DataPropertyDefinition declarationListProperty = new DataPropertyDefinition("DeclarationList", "d", DeclarationList.class.getName(), false);
	/**
	 * Array order fixes the order of the returned definition list. Adding a property needs an
	 * entry here and a branch in both dispatch methods, or those methods throw
	 * PropertyNotFoundException for it.
	 */
	private static final DataPropertyDefinition[] propertyDefinitions = {loginIdentifierProperty, catalogTypeProperty, declarationListProperty};

	private String loginIdentifier;
	private String catalogType;
	private DeclarationList declarationList;

	/**
	 * @param loginIdentifier Id of the user who sends the request
	 * @param wantArchive Type of the requested catalog
	 * @param declarations Declarations of the request
	 */
	public GetUnarchivedRequest(String loginIdentifier, String wantArchive, DeclarationList declarations) {
		// Stores the references as given; the value passed as wantArchive becomes the catalog
		// type.
		this.loginIdentifier = loginIdentifier;
		this.catalogType = wantArchive;
		this.declarationList = declarations;
	}

	
	/**
	 * Constructor to use for initialising the object.
	 * 
	 * @param initializer
	 *            the object used to initialize the property values of the message.
	 * @throws Exception if the initialization fails
	 */
	public GetUnarchivedRequest(I_DataObjectInitializer initializer) throws Exception {
		// Fields start null, and any property the initializer does not set stays null.
		initializer.setPropertyValues(this);
	}

	@Override
	public DataPropertyDefinitionList getPropertyDefinitions() {
		return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
	}

	/**
	 * Sends the list with setObject and the two strings with setString. A definition that is not
	 * one of the three static instances throws PropertyNotFoundException.
	 */
	@Override
	public void getPropertyValue(DataPropertyDefinition dataPropertyDefinition, I_PropertyValueSetter propertyValueSetter) throws PropertyNotFoundException {
		if (dataPropertyDefinition == declarationListProperty) {
			propertyValueSetter.setObject(declarationList);
		}
		else if (dataPropertyDefinition == catalogTypeProperty) {
			(propertyValueSetter).setString(catalogType);
		}
		else if (dataPropertyDefinition == loginIdentifierProperty) {
			(propertyValueSetter).setString(loginIdentifier);
		}
		else {
			throw new PropertyNotFoundException(dataPropertyDefinition);
		}
	}

	@Override
	public void setPropertyValue(DataPropertyDefinition dataPropertyDefinition, I_PropertyValueGetter propertyValueGetter) throws PropertyNotFoundException, InvalidPropertyValueException {
		if (dataPropertyDefinition == declarationListProperty) {
			// Throws ClassCastException when the supplied object is not a DeclarationList.
			this.declarationList = (DeclarationList) propertyValueGetter.getObject();
		}
		else if (dataPropertyDefinition == catalogTypeProperty) {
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
		return loginIdentifier;
	}
	
	public String getCatalogType(){
		return catalogType;
	}
	
	/**
	 * Returns the held instance itself, not a copy.
	 */
	public DeclarationList getDeclarationList(){
		return declarationList;
	}

}
