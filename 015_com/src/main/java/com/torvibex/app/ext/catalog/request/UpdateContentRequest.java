/*
 * Holds a login identifier, a catalog type string, one ProjectDeclaration and an intern directory
 * name as a request object read and written property by property through I_DataObject. It is built
 * from values by the four-argument constructor or by an initializer handed the new object. Code
 * using the interface obtains the four definitions from getPropertyDefinitions and passes them to
 * the dispatch methods, which match them by reference against the static instances.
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

public class UpdateContentRequest implements I_DataObject {
	private static final DataPropertyDefinition loginIdentifierProperty = new DataPropertyDefinition("LoginIdentifier", "i", "9", false);
	private static final DataPropertyDefinition catalogTypeProperty = new DataPropertyDefinition("CatalogType", "c", "9", false);
	private static final DataPropertyDefinition declarationProperty = new DataPropertyDefinition("Declaration", "d", ProjectDeclaration.class.getName(), false);
	/**
	 * Carries the value the constructor receives as idInstance; getInternDirName returns it.
	 */
	private static final DataPropertyDefinition internDirNameProperty = new DataPropertyDefinition("InternDirName", "r", "9", false);
	/**
	 * The definition list from getPropertyDefinitions keeps this order. A new property also needs
	 * a branch in both dispatch methods, or reading or writing it throws
	 * PropertyNotFoundException.
	 */
	private static final DataPropertyDefinition[] propertyDefinitions = {loginIdentifierProperty, catalogTypeProperty, declarationProperty, internDirNameProperty};

	private String loginIdentifier;
	private String catalogType;
	private ProjectDeclaration declaration;
	private String internDirName;

	public UpdateContentRequest(String loginIdentifier, String archive, ProjectDeclaration declaration, String idInstance) {
		// Nothing is checked or copied. The value passed as archive is stored as the catalog type,
		// and idInstance is stored as the intern directory name.
		this.loginIdentifier = loginIdentifier;
		this.catalogType = archive;
		this.declaration = declaration;
		this.internDirName = idInstance;
	}

	/**
	 * Constructor to use for initialising the object.
	 * 
	 * @param initializer
	 *            the object used to initialize the property values of the message.
	 * @throws Exception if the initialization fails
	 */
	public UpdateContentRequest(I_DataObjectInitializer initializer) throws Exception {
		// Fields start null; a property the initializer leaves out stays null.
		initializer.setPropertyValues(this);
	}

	@Override
	public DataPropertyDefinitionList getPropertyDefinitions() {
		return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
	}

	/**
	 * Sends the declaration with setObject and the three strings with setString. Any definition
	 * that is not one of these four objects throws PropertyNotFoundException.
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
		else if (dataPropertyDefinition == internDirNameProperty) {
			(propertyValueSetter).setString(internDirName);
		}
		else {
			throw new PropertyNotFoundException(dataPropertyDefinition);
		}
	}

	/**
	 * Mirror of getPropertyValue: it takes the value for the matched definition from the getter
	 * and stores it in the field.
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
	
	public String getInternDirName(){
		return internDirName;
	}

}
