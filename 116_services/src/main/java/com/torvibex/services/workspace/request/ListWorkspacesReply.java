/*
 * Carries two parallel string arrays as the properties of a reply to ListWorkspacesRequest. Names
 * and display names share an index, so entry i of each array describes the same workspace. Both
 * arrays are written and read as string array properties. Nothing here checks that the two lengths
 * match, so the code that builds the reply must keep them aligned.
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
 * Reply to a {@link ListWorkspacesRequest}: the names and display names of the workspaces, index i
 * of both arrays giving the same workspace.
 */
public final class ListWorkspacesReply implements I_DataObject {
    /**
     * The last argument is true for both properties, matching the setStrings and getStrings calls
     * below.
     */
    private static final DataPropertyDefinition namesDefinition = new DataPropertyDefinition("Names", "n", "9", true);
    private static final DataPropertyDefinition displayNamesDefinition = new DataPropertyDefinition("DisplayNames", "d", "9", true);
    private static final DataPropertyDefinition[] propertyDefinitions = new DataPropertyDefinition[]{namesDefinition, displayNamesDefinition};

    private String[] names;
    private String[] displayNames;

    /**
     * Creates a reply.
     *
     * @param names        The workspace names.
     * @param displayNames The workspace display names.
     */
    public ListWorkspacesReply(String[] names, String[] displayNames) {
        // Both arrays are kept by reference with no length check. With names {"a","b"} and
        // displayNames {"A","B"}, index 1 pairs "b" with "B".
        this.names = names;
        this.displayNames = displayNames;
    }

    /**
     * Constructor for data object readers.
     */
    public ListWorkspacesReply(I_DataObjectInitializer initializer) throws Exception {
        initializer.setPropertyValues(this);
    }

    /**
     * Return the workspace names
     */
    public final String[] getNames() {
        // The stored array itself is returned, so a caller that changes it changes the reply.
        return names;
    }

    /**
     * Return the workspace display names
     */
    public final String[] getDisplayNames() {
        // The result can be null when the reply was read without a DisplayNames value.
        return displayNames;
    }

    public final DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
    }

    public final void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter)
            throws PropertyNotFoundException {
        // The arrays are passed on as they are, so a null array is handed to the setter as null.
        if (definition == namesDefinition)
            setter.setStrings(names);
        else if (definition == displayNamesDefinition)
            setter.setStrings(displayNames);
        else
            throw new PropertyNotFoundException(definition);
    }

    public final void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter)
            throws PropertyNotFoundException, InvalidPropertyValueException {
        // Unlike Workspace's list properties, there is no isNull check, so whatever getStrings
        // returns for a missing value is stored directly.
        if (definition == namesDefinition)
            names = getter.getStrings();
        else if (definition == displayNamesDefinition)
            displayNames = getter.getStrings();
        else
            throw new PropertyNotFoundException(definition);
    }
}
