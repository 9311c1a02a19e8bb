package com.torvibex.app.ext.mapping.request;

import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/**
 * Request to add a run declaration to the server.
 */
public final class AddRunRequest implements I_DataObject {

    private static final DataPropertyDefinition loginIdentifierProperty = new DataPropertyDefinition("LoginIdentifier", "i", "9", false);
    private static final DataPropertyDefinition projectDeclarationProperty = new DataPropertyDefinition("ProjectDeclaration", "p", ProjectDeclaration.class.getName(), false);
    private static final DataPropertyDefinition[] propertyDefinitions = { loginIdentifierProperty, projectDeclarationProperty };

    /** The login identifier of the user. */
    private String loginIdentifier;
    /** The run declaration to add. */
    private ProjectDeclaration projectDeclaration;

    /**
     * Creates the request.
     * @param loginIdentifier the login identifier of the user
     * @param projectDeclaration the run declaration to add
     */
    public AddRunRequest(String loginIdentifier, ProjectDeclaration projectDeclaration) {
        this.loginIdentifier = loginIdentifier;
        this.projectDeclaration = projectDeclaration;
    }

    /**
     * Creates the request from its stored properties.
     * @param initializer the initializer
     * @throws Exception when a property cannot be set
     */
    public AddRunRequest(I_DataObjectInitializer initializer) throws Exception {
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
     * Get the run declaration to add.
     * @return the run declaration to add
     */
    public ProjectDeclaration getProjectDeclaration() {
        return projectDeclaration;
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
        else if (propertyDefinition == projectDeclarationProperty) {
            valueSetter.setObject(projectDeclaration);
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
        else if (propertyDefinition == projectDeclarationProperty) {
            projectDeclaration = (ProjectDeclaration) valueGetter.getObject();
        }
        else {
            throw new PropertyNotFoundException(propertyDefinition);
        }
    }
}
