/*
 * Carries one user name as a data object with a single property, so the data object machinery can
 * write and read the request. Readers build it through the initializer constructor, which lets the
 * initializer set the property. Both property accessors check for the one static definition.
 */
package com.torvibex.services.workspace.request;

import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/**
 * Request for the workspaces that a user may use; it is answered with a {@link ListWorkspacesReply}.
 */
public final class ListWorkspacesRequest implements I_DataObject {
    /**
     * This instance is handed out through getPropertyDefinitions and compared by identity in the
     * accessors below, so it must stay one shared constant.
     */
    private static final DataPropertyDefinition userNameDefinition = new DataPropertyDefinition("UserName", "u", "9", false);
    private static final DataPropertyDefinition[] propertyDefinitions = new DataPropertyDefinition[]{userNameDefinition};

    private String userName;

    /**
     * Creates a request for the workspaces of a user.
     */
    public ListWorkspacesRequest(String userName) {
        this.userName = userName;
    }

    /**
     * Constructor for data object readers.
     */
    public ListWorkspacesRequest(I_DataObjectInitializer initializer) throws Exception {
        // The user name stays null unless the initializer sets it.
        initializer.setPropertyValues(this);
    }

    /**
     * Return the user name
     */
    public final String getUserName() {
        return userName;
    }

    public final DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
    }

    /**
     * Matches by reference: any definition that is not this very object, even one with the same
     * name, gets a PropertyNotFoundException.
     */
    public final void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter)
            throws PropertyNotFoundException {
        if (definition == userNameDefinition)
            setter.setString(userName);
        else
            throw new PropertyNotFoundException(definition);
    }

    /**
     * Mirrors getPropertyValue: the user name is replaced only when the definition is the shared
     * userNameDefinition.
     */
    public final void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter)
            throws PropertyNotFoundException, InvalidPropertyValueException {
        if (definition == userNameDefinition)
            userName = getter.getString();
        else
            throw new PropertyNotFoundException(definition);
    }
}
