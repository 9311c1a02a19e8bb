/*
 * Carries a login identifier, a catalog type string, a declaration list and a fast-mode flag as
 * one request object whose fields are read and written one property at a time through
 * I_DataObject. It is built either from values by a constructor or by an initializer handed the
 * new object. Code working through the interface gets the four definitions from
 * getPropertyDefinitions and passes them to getPropertyValue or setPropertyValue. Both dispatch
 * methods compare the definition with the static instances using ==, so only these exact objects
 * select a field.
 */
package com.torvibex.app.ext.catalog.request;

import com.torvibex.app.ext.catalog.model.DeclarationList;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

public class GetContentsRequest implements I_DataObject {
	/**
	 * Shared by all instances and used as a key by identity. A DataPropertyDefinition built
	 * elsewhere with the same arguments is a different object, so both dispatch methods reject it
	 * with PropertyNotFoundException.
	 */
	private static final DataPropertyDefinition loginIdentifierProperty = new DataPropertyDefinition("LoginIdentifier", "i", "9", false);
	private static final DataPropertyDefinition catalogTypeProperty = new DataPropertyDefinition("CatalogType", "c", "9", false);
	private static final DataPropertyDefinition declarationsProperty = new DataPropertyDefinition("Declarations", "d", ProjectDeclaration.class.getName(), false);
	private static final DataPropertyDefinition fastModeProperty = new DataPropertyDefinition("Fastmode", "f", "1", false);
	/**
	 * The order of this array is the order of definitions in the list returned by
	 * getPropertyDefinitions. A new property must be added here and to both dispatch methods, or
	 * it is listed but throws PropertyNotFoundException when read or written.
	 */
	private static final DataPropertyDefinition[] propertyDefinitions = {loginIdentifierProperty, catalogTypeProperty, declarationsProperty, fastModeProperty};

	private String loginIdentifier;
	private String catalogType;
	/**
	 * Null when the initializer supplies no value for declarationsProperty; getPropertyValue then
	 * hands null to setObject.
	 */
	private DeclarationList declarationList;
	private boolean fastMode;

	/**
	 * @param loginIdentifier Id of the user who sends the request
	 * @param wantArchive Type of the requested catalog
	 * @param declarations Declarations of the request
	 * @param fastMode Fast mode flag
	 */
	public GetContentsRequest(String loginIdentifier, String wantArchive, DeclarationList declarations, boolean fastMode) {
		// Stores the arguments as given, without null checks or copies; the value passed as
		// wantArchive becomes the catalog type.
		this.loginIdentifier = loginIdentifier;
		this.catalogType = wantArchive;
		this.declarationList = declarations;
		this.fastMode = fastMode;
	}

	/**
	 * @param loginIdentifier Id of the user who sends the request
	 * @param wantArchive Type of the requested catalog
	 * @param declarations Declarations of the request
	 */
	public GetContentsRequest(String loginIdentifier, String wantArchive, DeclarationList declarations) {
		// The fast-mode flag is false when this constructor is used.
		this(loginIdentifier, wantArchive, declarations, false);
	}

	/**
	 * Constructor to use for initialising the object.
	 * 
	 * @param initializer
	 *            the object used to initialize the property values of the message.
	 * @throws Exception if the initialization fails
	 */
	public GetContentsRequest(I_DataObjectInitializer initializer) throws Exception {
		// Fields keep their Java defaults (null and false) for any property the initializer does
		// not set. An exception from the initializer leaves the caller with no object.
		initializer.setPropertyValues(this);
	}

	/**
	 * Builds a new list on each call, always around the same static array.
	 */
	@Override
	public DataPropertyDefinitionList getPropertyDefinitions() {
		return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
	}

	/**
	 * Sends the matching field to the setter with setObject, setString or setBoolean, according to
	 * the field's type. Since the four definitions are distinct objects, the order of the checks
	 * does not change the result. Any other definition throws PropertyNotFoundException.
	 */
	@Override
	public void getPropertyValue(DataPropertyDefinition dataPropertyDefinition, I_PropertyValueSetter propertyValueSetter) throws PropertyNotFoundException {
		if (dataPropertyDefinition == declarationsProperty) {
			propertyValueSetter.setObject(declarationList);
		}
		else if (dataPropertyDefinition == catalogTypeProperty) {
			(propertyValueSetter).setString(catalogType);
		}
		else if (dataPropertyDefinition == loginIdentifierProperty) {
			(propertyValueSetter).setString(loginIdentifier);
		}
		else if (dataPropertyDefinition == fastModeProperty) {
			(propertyValueSetter).setBoolean(fastMode);
		}
		else {
			throw new PropertyNotFoundException(dataPropertyDefinition);
		}
	}

	/**
	 * Mirror of getPropertyValue: it reads the value for the matched definition from the getter
	 * and stores it in the field.
	 */
	@Override
	public void setPropertyValue(DataPropertyDefinition dataPropertyDefinition, I_PropertyValueGetter propertyValueGetter) throws PropertyNotFoundException, InvalidPropertyValueException {
		if (dataPropertyDefinition == declarationsProperty) {
			// Throws ClassCastException when the getter returns an object that is not a
			// DeclarationList.
			this.declarationList = (DeclarationList) propertyValueGetter.getObject();
		}
		else if (dataPropertyDefinition == catalogTypeProperty) {
			this.catalogType = (propertyValueGetter).getString();
		}
		else if (dataPropertyDefinition == loginIdentifierProperty) {
			this.loginIdentifier = (propertyValueGetter).getString();
		}
		else if (dataPropertyDefinition == fastModeProperty) {
			this.fastMode = (propertyValueGetter).getBoolean();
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
	 * Returns the held list itself, not a copy.
	 */
	public DeclarationList getDeclarationList(){
		return declarationList;
	}

	/**
	 * Has no get or is prefix; it returns the flag set by a constructor or by setPropertyValue.
	 */
	public boolean fastMode() {
		return fastMode;
	}
}
