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
 * Request for the declaration of one run, by its project file.
 */
public final class GetRunRequest implements I_DataObject {

    private static final DataPropertyDefinition loginIdentifierProperty = new DataPropertyDefinition("LoginIdentifier", "i", "9", false);
    private static final DataPropertyDefinition projectFileProperty = new DataPropertyDefinition("ProjectFile", "f", "9", false);
    private static final DataPropertyDefinition[] propertyDefinitions = { loginIdentifierProperty, projectFileProperty };

    /** The login identifier of the user. */
    private String loginIdentifier;
    /** The project file of the run. */
    private String projectFile;

    /**
     * Creates the request.
     * @param loginIdentifier the login identifier of the user
     * @param projectFile the project file of the run
     */
    public GetRunRequest(String loginIdentifier, String projectFile) {
        this.loginIdentifier = loginIdentifier;
        this.projectFile = projectFile;
    }

    /**
     * Creates the request from its stored properties.
     * @param initializer the initializer
     * @throws Exception when a property cannot be set
     */
    public GetRunRequest(I_DataObjectInitializer initializer) throws Exception {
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
     * Get the project file of the run.
     * @return the project file of the run
     */
    public String getProjectFile() {
        return projectFile;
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
        else if (propertyDefinition == projectFileProperty) {
            valueSetter.setString(projectFile);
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
        else if (propertyDefinition == projectFileProperty) {
            projectFile = valueGetter.getString();
        }
        else {
            throw new PropertyNotFoundException(propertyDefinition);
        }
    }
}
