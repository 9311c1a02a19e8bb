/*
 * Holds a login identifier, a catalog type string, one ProjectDeclaration, a boolean archive
 * status and an intern directory name as a request object exchanged through I_DataObject. The
 * five-argument constructor sets every field; otherwise an initializer handed the new object
 * supplies them. getPropertyDefinitions lists the five properties, and the two dispatch methods
 * copy each value between its field and the setter or getter. Matching is by reference on the
 * static definitions, so each dispatch method recognises exactly five objects and rejects the
 * rest.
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

public class UpdateArchiveRequest implements I_DataObject {
	private static final DataPropertyDefinition loginIdentifierProperty = new DataPropertyDefinition("LoginIdentifier", "i", "9", false);
	private static final DataPropertyDefinition catalogTypeProperty = new DataPropertyDefinition("CatalogType", "c", "9", false);
	private static final DataPropertyDefinition declarationProperty = new DataPropertyDefinition("Declaration", "d", ProjectDeclaration.class.getName(), false);
	/**
	 * The only boolean property of this request; it is written with setBoolean and read back with
	 * getBoolean.
	 */
	private static final DataPropertyDefinition archiveProperty = new DataPropertyDefinition("Archive", "a", "1", false);
	private static final DataPropertyDefinition internDirNameProperty = new DataPropertyDefinition("InternDirName", "r", "9", false);
	/**
	 * Array order becomes the order of the definition list. A new property must also get a branch
	 * in both dispatch methods, or they throw PropertyNotFoundException for it.
	 */
	private static final DataPropertyDefinition[] propertyDefinitions = {loginIdentifierProperty, catalogTypeProperty, declarationProperty, archiveProperty, internDirNameProperty};

	private String loginIdentifier;
	private String catalogType;
	private ProjectDeclaration declaration;
	/**
	 * A primitive, so it is false until set and never reads as null.
	 */
	private boolean archive;
	private String internDirName;
	
	/**
	 * 
	 * @param loginIdentifier Id of the user who changes the archive status
	 * @param wantArchive Type of the catalog
	 * @param declaration Declaration whose archive status is changed
	 * @param newArchivedStatut New archive status
	 * @param internDirName Intern directory name
	 */
	public UpdateArchiveRequest(String loginIdentifier, String wantArchive, ProjectDeclaration declaration, boolean newArchivedStatut, String internDirName) {
		// References are stored as given. newArchivedStatut becomes the archive flag, and the
		// value passed as wantArchive becomes the catalog type.
		this.loginIdentifier = loginIdentifier;
		this.catalogType = wantArchive;
		this.declaration = declaration;
		this.archive = newArchivedStatut;
		this.internDirName = internDirName;
	}

	/**
	 * Constructor to use for initialising the object.
	 * 
	 * @param initializer
	 *            the object used to initialize the property values of the message.
	 * @throws Exception if the initialization fails
	 */
	public UpdateArchiveRequest(I_DataObjectInitializer initializer) throws Exception {
		// Object fields start null and archive starts false; any property the initializer leaves
		// out keeps that value.
		initializer.setPropertyValues(this);
	}

	@Override
	public DataPropertyDefinitionList getPropertyDefinitions() {
		return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
	}

	/**
	 * Sends the declaration with setObject, archive with setBoolean and the other three fields
	 * with setString. Any other definition throws PropertyNotFoundException.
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
		else if (dataPropertyDefinition == archiveProperty) {
			(propertyValueSetter).setBoolean(archive);
		}
		else if (dataPropertyDefinition == internDirNameProperty) {
			(propertyValueSetter).setString(internDirName);
		}
		else {
			throw new PropertyNotFoundException(dataPropertyDefinition);
		}
	}

	/**
	 * Stores the value for the matched definition, taking a boolean only for archiveProperty and a
	 * string for the three string fields.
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
		else if (dataPropertyDefinition == archiveProperty) {
			this.archive = (propertyValueGetter).getBoolean();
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
	 * Returns the status set by the constructor or by setPropertyValue for archiveProperty.
	 */
	public boolean isArchive(){
		return archive;
	}
	
	public String getInternDirName(){
		return internDirName;
	}
}
