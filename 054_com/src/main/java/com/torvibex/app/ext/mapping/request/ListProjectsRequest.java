package com.torvibex.app.ext.mapping.request;

import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/**
 * Request for the project declarations on the server.
 */
public final class ListProjectsRequest implements I_DataObject {

    private static final DataPropertyDefinition loginIdentifierProperty = new DataPropertyDefinition("LoginIdentifier", "i", "9", false);
    private static final DataPropertyDefinition checkProjectFileExistsProperty = new DataPropertyDefinition("CheckProjectFileExists", "c", "1", false);
    private static final DataPropertyDefinition[] propertyDefinitions = { loginIdentifierProperty, checkProjectFileExistsProperty };

    /** The login identifier of the user. */
    private String loginIdentifier;
    /** Whether the server checks that each project file exists. */
    private boolean checkProjectFileExists;

    /**
     * Creates the request; the server does not check the project files.
     * @param loginIdentifier the login identifier of the user
     */
    public ListProjectsRequest(String loginIdentifier) {
        this(loginIdentifier, false);
    }

    /**
     * Creates the request.
     * @param loginIdentifier the login identifier of the user
     * @param checkProjectFileExists whether the server checks that each project file exists
     */
    public ListProjectsRequest(String loginIdentifier, boolean checkProjectFileExists) {
        this.loginIdentifier = loginIdentifier;
        this.checkProjectFileExists = checkProjectFileExists;
    }

    /**
     * Creates the request from its stored properties.
     * @param initializer the initializer
     * @throws Exception when a property cannot be set
     */
    public ListProjectsRequest(I_DataObjectInitializer initializer) throws Exception {
        initializer.setPropertyValues(this);
    }

    /**
     * Get the login identifier of the user.
     * @return the login identifier of the user
     */
    public String getLoginIdentifier() {
        return loginIdentifier;
    }

    /**
     * Get whether the server checks that each project file exists.
     * @return whether the server checks that each project file exists
     */
    public boolean getCheckProjectFileExists() {
        return checkProjectFileExists;
    }

    @Override
    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
    }

    @Override
    public void getPropertyValue(DataPropertyDefinition propertyDefinition, I_PropertyValueSetter valueSetter) throws PropertyNotFoundException {
        if (propertyDefinition == loginIdentifierProperty) {
            valueSetter.setString(loginIdentifier);
        }
        else if (propertyDefinition == checkProjectFileExistsProperty) {
            valueSetter.setBoolean(checkProjectFileExists);
        }
        else {
            throw new PropertyNotFoundException(propertyDefinition);
        }
    }

    @Override
    public void setPropertyValue(DataPropertyDefinition propertyDefinition, I_PropertyValueGetter valueGetter) throws PropertyNotFoundException, InvalidPropertyValueException {
        if (propertyDefinition == loginIdentifierProperty) {
            loginIdentifier = valueGetter.getString();
        }
        else if (propertyDefinition == checkProjectFileExistsProperty) {
            checkProjectFileExists = valueGetter.getBoolean();
        }
        else {
            throw new PropertyNotFoundException(propertyDefinition);
        }
    }
}
