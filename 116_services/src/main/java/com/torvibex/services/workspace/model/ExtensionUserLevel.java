package com.torvibex.services.workspace.model;

import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/**
 * The user level that an extension grants to one user or to the members of one user group.
 */
public final class ExtensionUserLevel implements I_DataObject {
    private static final DataPropertyDefinition userNameDefinition = new DataPropertyDefinition("UserName", "n", "9", false);
    private static final DataPropertyDefinition userGroupNameDefinition = new DataPropertyDefinition("UserGroupName", "g", "9", false);
    private static final DataPropertyDefinition userLevelDefinition = new DataPropertyDefinition("UserLevel", "u", "9", false);
    private static final DataPropertyDefinition[] propertyDefinitions = new DataPropertyDefinition[]{userNameDefinition, userGroupNameDefinition, userLevelDefinition};

    private String userName;
    private String userGroupName;
    private String userLevel;

    /**
     * Create an extension user level.
     *
     * @param userName      Name of the user, or empty when the level is for a group.
     * @param userGroupName Name of the user group, or empty when the level is for a user.
     * @param userLevel     The user level ("user", "editor", ...).
     */
    public ExtensionUserLevel(String userName, String userGroupName, String userLevel) {
        this.userName = userName;
        this.userGroupName = userGroupName;
        this.userLevel = userLevel;
    }

    /**
     * Initialize an extension user level from a DataObjectInitializer.
     */
    public ExtensionUserLevel(I_DataObjectInitializer initializer) throws Exception {
        initializer.setPropertyValues(this);
    }

    public final DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
    }

    public final void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter)
            throws PropertyNotFoundException {
        if (definition == userNameDefinition)
            setter.setString(userName);
        else if (definition == userGroupNameDefinition)
            setter.setString(userGroupName);
        else if (definition == userLevelDefinition)
            setter.setString(userLevel);
        else
            throw new PropertyNotFoundException(definition);
    }

    public final void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter)
            throws PropertyNotFoundException, InvalidPropertyValueException {
        if (definition == userNameDefinition)
            userName = getter.getString();
        else if (definition == userGroupNameDefinition)
            userGroupName = getter.getString();
        else if (definition == userLevelDefinition)
            userLevel = getter.getString();
        else
            throw new PropertyNotFoundException(definition);
    }

    /**
     * Return the user name
     */
    public final String getUserName() {
        return userName;
    }

    /**
     * Return the user group name
     */
    public final String getUserGroupName() {
        return userGroupName;
    }

    /**
     * Return the user level
     */
    public final String getUserLevel() {
        return userLevel;
    }
}
