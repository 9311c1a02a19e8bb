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
import java.util.List;

/**
 * The configuration of a server extension: its name, display name and the user levels it grants
 * to users and user groups. Stored as one ".ini" file an extension.
 */
public final class Extension implements I_DataObject {
    private static final DataPropertyDefinition nameDefinition = new DataPropertyDefinition("Name", "n", "9", false);
    private static final DataPropertyDefinition displayNameDefinition = new DataPropertyDefinition("DisplayName", "d", "9", false);
    private static final DataPropertyDefinition userLevelsDefinition = new DataPropertyDefinition("UserLevels", "u", ExtensionUserLevel.class.getName(), true);
    private static final DataPropertyDefinition[] propertyDefinitions = new DataPropertyDefinition[]{nameDefinition, displayNameDefinition, userLevelsDefinition};

    private String name;
    private String displayName;
    private ArrayList<ExtensionUserLevel> userLevels = new ArrayList<ExtensionUserLevel>();

    /**
     * Create an extension configuration.
     *
     * @param name        Name of the extension (its service directory without "ext_").
     * @param displayName Name shown to the users.
     * @param userLevels  The user levels granted by the extension.
     */
    public Extension(String name, String displayName, List<ExtensionUserLevel> userLevels) {
        this.name = name;
        this.displayName = displayName;
        this.userLevels = new ArrayList<ExtensionUserLevel>(userLevels);
    }

    /**
     * Initialize an extension from a DataObjectInitializer.
     */
    public Extension(I_DataObjectInitializer initializer) throws Exception {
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
        else if (definition == userLevelsDefinition)
            setter.setObjects(userLevels.toArray());
        else
            throw new PropertyNotFoundException(definition);
    }

    public final void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter)
            throws PropertyNotFoundException, InvalidPropertyValueException {
        if (definition == nameDefinition)
            name = getter.getString();
        else if (definition == displayNameDefinition)
            displayName = getter.getString();
        else if (definition == userLevelsDefinition) {
            userLevels = new ArrayList<ExtensionUserLevel>();
            I_DataObject[] objects = getter.getObjects();
            if (objects != null)
                for (I_DataObject object : objects)
                    userLevels.add((ExtensionUserLevel) object);
        } else
            throw new PropertyNotFoundException(definition);
    }

    /**
     * Return the extension name
     */
    public final String getName() {
        return name;
    }

    /**
     * Return the user levels granted by the extension
     */
    public final List<ExtensionUserLevel> getUserLevels() {
        return userLevels;
    }

    /**
     * Returns the index of the first extension with the given name, or -1 if there is none.
     */
    public static int indexOf(Extension[] extensions, String name) {
        for (int i = 0; i < extensions.length; i++) {
            if (extensions[i].getName() != null && extensions[i].getName().equals(name))
                return i;
        }
        return -1;
    }

    /**
     * Read an extension from its ".ini" file.
     *
     * @return The extension, or null if the file holds no key.
     * @throws Exception If the file could not be read or parsed.
     */
    public static Extension readFromFile(String path) throws Exception {
        DataKey[] keys = DataKeyStore.readFile(path);
        if (keys.length == 0)
            return null;
        return (Extension) DataKeyReader.create(keys[0], Extension.class.getName());
    }

    /**
     * Write an extension to its ".ini" file, replacing the file.
     *
     * @throws Exception If the file could not be written.
     */
    public static void writeToFile(String path, Extension extension) throws Exception {
        DataKeyStore.writeFile2(path, "Extension '" + extension.getName() + "'", DataKeyWriter.getProperties(extension));
    }
}
