/*
 * Wraps one Workspace as the only property of a reply to GetWorkspaceRequest. getPropertyValue
 * hands the workspace to the setter as a single object, and setPropertyValue casts the object read
 * back to Workspace, matching the class name given in the property definition.
 */
package com.torvibex.services.workspace.request;

import com.torvibex.services.workspace.model.Workspace;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/**
 * Reply to a {@link GetWorkspaceRequest}: the workspace of the login.
 */
public final class GetWorkspaceReply implements I_DataObject {
    /**
     * The type is Workspace's class name and the last argument is false, unlike the list
     * properties inside Workspace, which pass true.
     */
    private static final DataPropertyDefinition workspaceDefinition = new DataPropertyDefinition("Workspace", "w", Workspace.class.getName(), false);
    private static final DataPropertyDefinition[] propertyDefinitions = new DataPropertyDefinition[]{workspaceDefinition};

    private Workspace workspace;

    /**
     * Creates a reply holding a workspace.
     */
    public GetWorkspaceReply(Workspace workspace) {
        // The workspace is kept by reference, so later changes to it show in this reply.
        this.workspace = workspace;
    }

    /**
     * Constructor for data object readers.
     */
    public GetWorkspaceReply(I_DataObjectInitializer initializer) throws Exception {
        // Any field the initializer does not set keeps null, so getWorkspace can then return null.
        initializer.setPropertyValues(this);
    }

    /**
     * Return the workspace
     */
    public final Workspace getWorkspace() {
        return workspace;
    }

    public final DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
    }

    public final void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter)
            throws PropertyNotFoundException {
        // The definition is matched by reference; any other definition throws
        // PropertyNotFoundException.
        if (definition == workspaceDefinition)
            setter.setObject(workspace);
        else
            throw new PropertyNotFoundException(definition);
    }

    public final void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter)
            throws PropertyNotFoundException, InvalidPropertyValueException {
        // A null object passes the cast and is stored as null; an object of another class throws
        // ClassCastException.
        if (definition == workspaceDefinition)
            workspace = (Workspace) getter.getObject();
        else
            throw new PropertyNotFoundException(definition);
    }
}
