/*
 * Holds two arrays, extensions and workspaces, as a data object. The first constructor stores them
 * as given, the initializer constructor lets a reader fill them through setPropertyValue, and
 * getPropertyValue hands them to a writer. The two definitions are matched by reference, and each
 * selects one array.
 */
package com.torvibex.services.workspace.admin;

import com.torvibex.services.workspace.model.Extension;
import com.torvibex.services.workspace.model.Workspace;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

import java.util.Arrays;

/**
 * Reply to a {@link GetConfigurationRequest}: all extensions and workspaces.
 */
public final class GetConfigurationReply implements I_DataObject {
    private static final DataPropertyDefinition extensionsDefinition = new DataPropertyDefinition("Extensions", "e", Extension.class.getName(), true);
    private static final DataPropertyDefinition workspacesDefinition = new DataPropertyDefinition("Workspaces", "w", Workspace.class.getName(), true);
    /**
     * This order, extensions first and then workspaces, is the order of the list returned by
     * getPropertyDefinitions.
     */
    private static final DataPropertyDefinition[] propertyDefinitions = new DataPropertyDefinition[]{extensionsDefinition, workspacesDefinition};

    private Extension[] extensions;
    private Workspace[] workspaces;

    /**
     * Creates a reply.
     */
    public GetConfigurationReply(Extension[] extensions, Workspace[] workspaces) {
        // The caller's arrays are stored, not copied, so later changes to them show in this reply
        // and through its getters.
        this.extensions = extensions;
        this.workspaces = workspaces;
    }

    /**
     * Constructor for data object readers.
     */
    public GetConfigurationReply(I_DataObjectInitializer initializer) throws Exception {
        // Both arrays stay null unless the initializer sets them.
        initializer.setPropertyValues(this);
    }

    /**
     * Return the extensions
     */
    public final Extension[] getExtensions() {
        // Returns the stored array itself, or null if it was never set.
        return extensions;
    }

    /**
     * Return the workspaces
     */
    public final Workspace[] getWorkspaces() {
        return workspaces;
    }

    public final DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
    }

    public final void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter)
            throws PropertyNotFoundException {
        if (definition == extensionsDefinition)
            setter.setObjects(extensions);
        else if (definition == workspacesDefinition)
            setter.setObjects(workspaces);
        else
            throw new PropertyNotFoundException(definition);
    }

    public final void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter)
            throws PropertyNotFoundException, InvalidPropertyValueException {
        if (definition == extensionsDefinition) {
            I_DataObject[] objects = getter.getObjects();
            // The getter yields an I_DataObject[], which cannot be cast to Extension[] unless that
            // is already its runtime type, so Arrays.copyOf builds a new Extension[] of the same
            // length. For example, three objects give an Extension[3], an element that is not an
            // Extension throws ArrayStoreException, and null stays null.
            extensions = (objects == null) ? null : Arrays.copyOf(objects, objects.length, Extension[].class);
        } else if (definition == workspacesDefinition) {
            I_DataObject[] objects = getter.getObjects();
            // Same conversion for the workspaces, into a new Workspace[].
            workspaces = (objects == null) ? null : Arrays.copyOf(objects, objects.length, Workspace[].class);
        } else
            throw new PropertyNotFoundException(definition);
    }
}
