/*
 * Carries two string properties, a login identifier and a project name, for a request to get a
 * project's metadata. The sender builds it from both values; the receiver rebuilds it with the
 * initializer constructor, which fills the fields through setPropertyValue. Each accessor picks
 * the field by comparing the given definition with the two static definitions by reference.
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
 * Request to get the metadata of a project.
 */
public class GetProjectMetadataRequest implements I_DataObject {
	/**
	 * Matched by identity in both accessors; its last argument is false, as for the other
	 * single-string properties, paired with setString and getString.
	 */
	private static final DataPropertyDefinition loginIdentifierProperty = new DataPropertyDefinition("LoginIdentifier", "i", "9", false); 
	/**
	 * A separate static object from loginIdentifierProperty, so the two branches below never
	 * confuse the fields even if the accessors are called in either order.
	 */
	private static final DataPropertyDefinition projectNameProperty = new DataPropertyDefinition("ProjectName", "p", "9", false); 
	/**
	 * The login identifier comes first in this array, and getPropertyDefinitions exposes the
	 * properties in this order.
	 */
	private static final DataPropertyDefinition[] propertyDefinitions = { loginIdentifierProperty, projectNameProperty };

	private String loginIdentifier;
	private String projectName;

	/**
	 * Get the login identifier.
	 * @return Login identifier.
	 */
	public String getLoginIdentifier() {
		// Null until set by the constructor or by setPropertyValue.
		return loginIdentifier;
	}

	/**
	 * Get the project name.
	 * @return Project name.
	 */
	public String getProjectName() {
		return projectName;
	}

	/**
	 * Constructor.
	 * @param loginIdentifier Login identifier.
	 * @param projectName Project name.
	 */
	public GetProjectMetadataRequest(String loginIdentifier, String projectName) {
		// Neither value is checked; nulls are stored and later passed on as they are.
		this.loginIdentifier = loginIdentifier;
		this.projectName = projectName;
	}

	/**
	 * Data object initializer constructor.
	 * @param initializer Initializer.
	 * @throws Exception Exception.
	 */
	public GetProjectMetadataRequest(I_DataObjectInitializer initializer) throws Exception {
		// A field the initializer never sets through setPropertyValue stays null.
		initializer.setPropertyValues(this);
	}
	
	@Override
	public DataPropertyDefinitionList getPropertyDefinitions() {
		// Builds a new list each call around the shared two-entry array.
		return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
	}

	@Override
	public void getPropertyValue(DataPropertyDefinition propertyDefinition, I_PropertyValueSetter valueSetter) throws PropertyNotFoundException {
		// Reference comparison: only the two static definitions above are accepted.
		if (propertyDefinition == loginIdentifierProperty) {
			valueSetter.setString(loginIdentifier);
		}
		else if (propertyDefinition == projectNameProperty) {
			valueSetter.setString(projectName);
		}
		else {
			// Reached by any definition object other than the two static ones, even one with a
			// matching name.
			throw new PropertyNotFoundException(propertyDefinition);
		}
	}

	@Override
	public void setPropertyValue(DataPropertyDefinition propertyDefinition, I_PropertyValueGetter valueGetter) throws PropertyNotFoundException, InvalidPropertyValueException {
		if (propertyDefinition == loginIdentifierProperty) {
			loginIdentifier = valueGetter.getString();
		}
		else if (propertyDefinition == projectNameProperty) {
			// Overwrites only the project name; the login identifier is left as it was.
			projectName = valueGetter.getString();
		}
		else {
			throw new PropertyNotFoundException(propertyDefinition);
		}
	}
}
