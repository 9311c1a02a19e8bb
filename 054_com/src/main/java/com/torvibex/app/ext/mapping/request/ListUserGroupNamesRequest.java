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
 * Request for the names of the user groups of a login.
 */
public final class ListUserGroupNamesRequest implements I_DataObject {

    private static final DataPropertyDefinition loginIdentifierProperty = new DataPropertyDefinition("LoginIdentifier", "i", "9", false);
    private static final DataPropertyDefinition[] propertyDefinitions = { loginIdentifierProperty };

    /** The login identifier of the user. */
    private String loginIdentifier;

    /**
     * Creates the request.
     * @param loginIdentifier the login identifier of the user
     */
    public ListUserGroupNamesRequest(String loginIdentifier) {
        this.loginIdentifier = loginIdentifier;
    }

    /**
     * Creates the request from its stored properties.
     * @param initializer the initializer
     * @throws Exception when a property cannot be set
     */
    public ListUserGroupNamesRequest(I_DataObjectInitializer initializer) throws Exception {
        initializer.setPropertyValues(this);
    }

    /**
     * Get the login identifier of the user.
     * @return the login identifier of the user
     */
    public String getLoginIdentifier() {
        return loginIdentifier;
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
        else {
            throw new PropertyNotFoundException(propertyDefinition);
        }
    }

    @Override
    public void setPropertyValue(DataPropertyDefinition propertyDefinition, I_PropertyValueGetter valueGetter) throws PropertyNotFoundException, InvalidPropertyValueException {
        if (propertyDefinition == loginIdentifierProperty) {
            loginIdentifier = valueGetter.getString();
        }
        else {
            throw new PropertyNotFoundException(propertyDefinition);
        }
    }
}
