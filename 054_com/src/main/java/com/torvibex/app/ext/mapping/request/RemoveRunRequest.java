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
 * Request to remove run declarations from the server.
 */
public final class RemoveRunRequest implements I_DataObject {

    private static final DataPropertyDefinition loginIdentifierProperty = new DataPropertyDefinition("LoginIdentifier", "i", "9", false);
    private static final DataPropertyDefinition runNamesProperty = new DataPropertyDefinition("RunNames", "r", "9", true);
    private static final DataPropertyDefinition[] propertyDefinitions = { loginIdentifierProperty, runNamesProperty };

    /** The login identifier of the user. */
    private String loginIdentifier;
    /** The names of the runs to remove. */
    private String[] runNames;

    /**
     * Creates the request.
     * @param loginIdentifier the login identifier of the user
     * @param runNames the names of the runs to remove
     */
    public RemoveRunRequest(String loginIdentifier, String[] runNames) {
        this.loginIdentifier = loginIdentifier;
        this.runNames = runNames;
    }

    /**
     * Creates the request from its stored properties.
     * @param initializer the initializer
     * @throws Exception when a property cannot be set
     */
    public RemoveRunRequest(I_DataObjectInitializer initializer) throws Exception {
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
     * Get the names of the runs to remove.
     * @return the names of the runs to remove
     */
    public String[] getRunNames() {
        return runNames;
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
        else if (propertyDefinition == runNamesProperty) {
            valueSetter.setStrings(runNames);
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
        else if (propertyDefinition == runNamesProperty) {
            runNames = valueGetter.getStrings();
        }
        else {
            throw new PropertyNotFoundException(propertyDefinition);
        }
    }
}
