/*
 * Holds a login identifier, a catalog type string, one ProjectDeclaration, a color string and an
 * intern directory name as a request object exchanged through I_DataObject. The five-argument
 * constructor fills every field; otherwise an initializer handed the new object supplies them.
 * getPropertyDefinitions lists the five properties, and getPropertyValue and setPropertyValue copy
 * each value between its field and the setter or getter. Both methods compare definitions with ==,
 * so only the static instances declared here select a field.
 */
package com.torvibex.app.ext.catalog.request;

import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

public class UpdateColorRequest implements I_DataObject {
	/**
	 * Used as a key by identity in both dispatch methods. Its constructor arguments do not affect
	 * which field is chosen, only which object is passed.
	 */
	private static final DataPropertyDefinition loginIdentifierProperty = new DataPropertyDefinition("LoginIdentifier", "li", "9", false);
	private static final DataPropertyDefinition catalogTypeProperty = new DataPropertyDefinition("CatalogType", "ct", "9", false);
	private static final DataPropertyDefinition declarationProperty = new DataPropertyDefinition("Declaration", "de", ProjectDeclaration.class.getName(), false);
	/**
	 * The color is held as a plain string, and nothing in this class checks its content.
	 */
	private static final DataPropertyDefinition colorProperty = new DataPropertyDefinition("Color", "cl", "9", false);
	private static final DataPropertyDefinition internDirNameProperty = new DataPropertyDefinition("InternDirName", "rd", "9", false);
	/**
	 * Array order becomes the order of the returned definition list. A property added here also
	 * needs a branch in both dispatch methods.
	 */
	private static final DataPropertyDefinition[] propertyDefinitions = {loginIdentifierProperty, catalogTypeProperty, declarationProperty, colorProperty, internDirNameProperty};

	private String loginIdentifier;
	private String catalogType;
	private ProjectDeclaration declaration;
	private String color;
	private String internDirName;

	/**
	 * 
	 * @param loginIdentifier Id of the user who changes the color
	 * @param wantArchive Type of the catalog
	 * @param declaration Declaration whose color is changed
	 * @param newColor New color
	 * @param internDirName Intern directory name
	 */
	public UpdateColorRequest(String loginIdentifier, String wantArchive, ProjectDeclaration declaration, String newColor, String internDirName) {
		// Stores the arguments as given. The value passed as wantArchive becomes the catalog type,
		// and newColor becomes the color.
		this.loginIdentifier = loginIdentifier;
		this.catalogType = wantArchive;
		this.declaration = declaration;
		this.color = newColor;
		this.internDirName = internDirName;
	}

	/**
	 * Constructor to use for initialising the object.
	 * 
	 * @param initializer
	 *            the object used to initialize the property values of the message.
	 * @throws Exception if the initialization fails
	 */
	public UpdateColorRequest(I_DataObjectInitializer initializer) throws Exception {
		// All five fields start null and stay null for any property the initializer does not set.
		initializer.setPropertyValues(this);
	}

	@Override
	public DataPropertyDefinitionList getPropertyDefinitions() {
		return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
	}

	/**
	 * Sends the declaration with setObject and the four strings with setString. A definition other
	 * than the five static instances throws PropertyNotFoundException.
	 */
	@Override
	public void getPropertyValue(DataPropertyDefinition dataPropertyDefinition, I_PropertyValueSetter propertyValueSetter) throws PropertyNotFoundException {
		if (dataPropertyDefinition == declarationProperty) {
			propertyValueSetter.setObject(declaration);
		}
		else if (dataPropertyDefinition == catalogTypeProperty) {
			(propertyValueSetter).setString(catalogType);
		}
		else if (dataPropertyDefinition == loginIdentifierProperty) {
			(propertyValueSetter).setString(loginIdentifier);
		}
		else if (dataPropertyDefinition == colorProperty) {
			(propertyValueSetter).setString(color);
		}
		else if (dataPropertyDefinition == internDirNameProperty) {
			(propertyValueSetter).setString(internDirName);
		}
		else {
			throw new PropertyNotFoundException(dataPropertyDefinition);
		}
	}

	/**
	 * Stores the value for the matched definition, using the same identity checks as
	 * getPropertyValue.
	 */
	@Override
	public void setPropertyValue(DataPropertyDefinition dataPropertyDefinition, I_PropertyValueGetter propertyValueGetter) throws PropertyNotFoundException, InvalidPropertyValueException {
		if (dataPropertyDefinition == declarationProperty) {
			// Throws ClassCastException when the supplied object is not a ProjectDeclaration.
			this.declaration = (ProjectDeclaration) propertyValueGetter.getObject();
		}
		else if (dataPropertyDefinition == catalogTypeProperty) {
			this.catalogType = (propertyValueGetter).getString();
		}
		else if (dataPropertyDefinition == loginIdentifierProperty) {
			this.loginIdentifier = (propertyValueGetter).getString();
		}
		else if (dataPropertyDefinition == colorProperty) {
			this.color = (propertyValueGetter).getString();
		}
		else if (dataPropertyDefinition == internDirNameProperty) {
			this.internDirName = (propertyValueGetter).getString();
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
	 * Returns the held declaration itself, not a copy.
	 */
	public ProjectDeclaration getDeclaration(){
		return declaration;
	}
	
	/**
	 * Returns the string exactly as stored by the constructor or by setPropertyValue.
	 */
	public String getColor(){
		return color;
	}
	
	public String getInternDirName(){
		return internDirName;
	}
}
