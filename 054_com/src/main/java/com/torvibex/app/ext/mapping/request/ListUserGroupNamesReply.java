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
 * Reply to a ListUserGroupNamesRequest: the user group names.
 */
public final class ListUserGroupNamesReply implements I_DataObject {

    private static final DataPropertyDefinition userGroupNamesProperty = new DataPropertyDefinition("UserGroupNames", "g", "9", true);
    private static final DataPropertyDefinition[] propertyDefinitions = { userGroupNamesProperty };

    /** The user group names. */
    private String[] userGroupNames;

    /**
     * Creates the reply.
     * @param userGroupNames the user group names
     */
    public ListUserGroupNamesReply(String[] userGroupNames) {
        this.userGroupNames = userGroupNames;
    }

    /**
     * Creates the reply from its stored properties.
     * @param initializer the initializer
     * @throws Exception when a property cannot be set
     */
    public ListUserGroupNamesReply(I_DataObjectInitializer initializer) throws Exception {
        initializer.setPropertyValues(this);
    }

    /**
     * Get the user group names.
     * @return the user group names
     */
    public String[] getUserGroupNames() {
        return userGroupNames;
    }

    @Override
    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
    }

    @Override
    public void getPropertyValue(DataPropertyDefinition propertyDefinition, I_PropertyValueSetter valueSetter) throws PropertyNotFoundException {
        if (propertyDefinition == userGroupNamesProperty) {
            valueSetter.setStrings(userGroupNames);
        }
        else {
            throw new PropertyNotFoundException(propertyDefinition);
        }
    }

    @Override
    public void setPropertyValue(DataPropertyDefinition propertyDefinition, I_PropertyValueGetter valueGetter) throws PropertyNotFoundException, InvalidPropertyValueException {
        if (propertyDefinition == userGroupNamesProperty) {
            userGroupNames = valueGetter.getStrings();
        }
        else {
            throw new PropertyNotFoundException(propertyDefinition);
        }
    }
}
