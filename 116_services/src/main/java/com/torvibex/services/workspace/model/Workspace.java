package com.torvibex.services.workspace.model;

import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.DataKeyStore;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;
import com.torvibex.tool.dataobject.datakey.DataKeyReader;
import com.torvibex.tool.dataobject.datakey.DataKeyWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A workspace of the server: who may use it (users and user groups), its coordinate system, its
 * extensions, its datasets and its display lists. Stored as one ".ini" file a workspace.
 */
public final class Workspace implements I_DataObject {
    private static final DataPropertyDefinition nameDefinition = new DataPropertyDefinition("Name", "n", "9", false);
    private static final DataPropertyDefinition displayNameDefinition = new DataPropertyDefinition("DisplayName", "d", "9", false);
    private static final DataPropertyDefinition crsDefinition = new DataPropertyDefinition("CRS", "c", "9", false);
    private static final DataPropertyDefinition usersDefinition = new DataPropertyDefinition("Users", "u", "9", true);
    private static final DataPropertyDefinition userGroupsDefinition = new DataPropertyDefinition("UserGroups", "g", "9", true);
    private static final DataPropertyDefinition extensionsDefinition = new DataPropertyDefinition("Extensions", "e", WorkspaceExtension.class.getName(), true);
    private static final DataPropertyDefinition dataSetsDefinition = new DataPropertyDefinition("DataSets", "s", WorkspaceDataSet.class.getName(), true);
    private static final DataPropertyDefinition displaysDefinition = new DataPropertyDefinition("Displays", "l", DisplayList.class.getName(), true);
    private static final DataPropertyDefinition[] propertyDefinitions = new DataPropertyDefinition[]{nameDefinition, displayNameDefinition, crsDefinition, usersDefinition, userGroupsDefinition, extensionsDefinition, dataSetsDefinition, displaysDefinition};

    private String name;
    private String displayName;
    private String crs;
    private ArrayList<String> users = new ArrayList<String>();
    private ArrayList<String> userGroups = new ArrayList<String>();
    private ArrayList<WorkspaceExtension> extensions = new ArrayList<WorkspaceExtension>();
    private ArrayList<WorkspaceDataSet> dataSets = new ArrayList<WorkspaceDataSet>();
    private ArrayList<DisplayList> displays = new ArrayList<DisplayList>();

    /**
     * Initialize a workspace from a DataObjectInitializer.
     */
    public Workspace(I_DataObjectInitializer initializer) throws Exception {
        initializer.setPropertyValues(this);
    }

    public final DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
    }

    public final void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter)
            throws PropertyNotFoundException {
        if (definition == nameDefinition)
            setter.setString(name);
        else if (definition == displayNameDefinition)
            setter.setString(displayName);
        else if (definition == crsDefinition)
            setter.setString(crs);
        else if (definition == usersDefinition)
            setter.setStrings(users.toArray(new String[0]));
        else if (definition == userGroupsDefinition)
            setter.setStrings(userGroups.toArray(new String[0]));
        else if (definition == extensionsDefinition)
            setter.setObjects(extensions.toArray());
        else if (definition == dataSetsDefinition)
            setter.setObjects(dataSets.toArray());
        else if (definition == displaysDefinition)
            setter.setObjects(displays.toArray());
        else
            throw new PropertyNotFoundException(definition);
    }

    public final void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter)
            throws PropertyNotFoundException, InvalidPropertyValueException {
        // A missing list reads as an empty list.
        if (definition == nameDefinition)
            name = getter.getString();
        else if (definition == displayNameDefinition)
            displayName = getter.getString();
        else if (definition == crsDefinition)
            crs = getter.getString();
        else if (definition == usersDefinition)
            users = getter.isNull() ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(getter.getStrings()));
        else if (definition == userGroupsDefinition)
            userGroups = getter.isNull() ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(getter.getStrings()));
        else if (definition == extensionsDefinition)
            extensions = toList(getter.getObjects(), WorkspaceExtension.class);
        else if (definition == dataSetsDefinition)
            dataSets = toList(getter.getObjects(), WorkspaceDataSet.class);
        else if (definition == displaysDefinition)
            displays = toList(getter.getObjects(), DisplayList.class);
        else
            throw new PropertyNotFoundException(definition);
    }

    /* The objects of an array property as a list; null gives an empty list. */
    private static <T> ArrayList<T> toList(I_DataObject[] objects, Class<T> type) {
        ArrayList<T> list = new ArrayList<T>();
        if (objects != null)
            for (I_DataObject object : objects)
                list.add(type.cast(object));
        return list;
    }

    /**
     * Return the workspace name (also the name of its file)
     */
    public final String getName() {
        return name;
    }

    /**
     * Return the name shown to the users
     */
    public final String getDisplayName() {
        return displayName;
    }

    /**
     * Return the code of the coordinate system of the workspace, or null
     */
    public final String getCRS() {
        return crs;
    }

    /**
     * Returns true when the user is named in the workspace.
     */
    public final boolean hasUser(String userName) {
        return users.contains(userName);
    }

    /**
     * Returns true when the user group is named in the workspace.
     */
    public final boolean hasUserGroup(String userGroupName) {
        return userGroups.contains(userGroupName);
    }

    /**
     * Return the extensions; the list is live
     */
    public final List<WorkspaceExtension> getExtensions() {
        return extensions;
    }

    /**
     * Returns the extension with the given name (ignoring case), or null.
     */
    public final WorkspaceExtension findExtension(String extensionName) {
        return WorkspaceExtension.find(extensions, extensionName);
    }

    /**
     * Return the datasets; the list is live
     */
    public final List<WorkspaceDataSet> getDataSets() {
        return dataSets;
    }

    /**
     * Returns the dataset with the given name, or null.
     */
    public final WorkspaceDataSet findDataSet(String dataSetName) {
        for (WorkspaceDataSet dataSet : dataSets) {
            if (dataSet.getDataSetName() != null && dataSet.getDataSetName().equals(dataSetName))
                return dataSet;
        }
        return null;
    }

    /**
     * Removes a dataset from the workspace; its display list items are left as they are.
     */
    public final void removeDataSet(WorkspaceDataSet dataSet) {
        dataSets.remove(dataSet);
    }

    /**
     * Return the display lists; the list is live
     */
    public final List<DisplayList> getDisplays() {
        return displays;
    }

    /**
     * Returns the display list with the given name, or null.
     */
    public final DisplayList find(String displayListName) {
        for (DisplayList list : displays) {
            if (list.getName() != null && list.getName().equals(displayListName))
                return list;
        }
        return null;
    }

    /**
     * Read a workspace from its ".ini" file.
     *
     * @return The workspace, or null if the file holds no key.
     * @throws Exception If the file could not be read or parsed.
     */
    public static Workspace readFromFile(String path) throws Exception {
        DataKey[] keys = DataKeyStore.readFile(path);
        if (keys.length == 0)
            return null;
        return (Workspace) DataKeyReader.create(keys[0], Workspace.class.getName());
    }

    /**
     * Write a workspace to its ".ini" file, replacing the file.
     *
     * @throws Exception If the file could not be written.
     */
    public static void writeToFile(String path, Workspace workspace) throws Exception {
        DataKeyStore.writeFile2(path, "Workspace '" + workspace.getName() + "'", DataKeyWriter.getProperties(workspace));
    }
}
