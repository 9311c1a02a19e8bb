package com.torvibex.app.ext.asset_inventory.manager;

import com.torvibex.app.ext.asset_inventory.AssetInventoryClient;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.tool.sql.OrbitSQL;
import com.torvibex.orbitx.uif.datasetproperties.create.NameControls;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Utility class to check reserved words, unique attribute, space in name, ...
 *
 */
public class AssetInventoryChecks {

    /**
     * To know if there is a space in a name
     * @param name a table or a field name
     * @return <code>true</code> if the name contains a space, otherwise <code>false</code>
     */
    public static boolean hasSpaceInName(String name) {
        // Only the plain space character counts; tabs and other whitespace are not detected.
        int pos = name.indexOf(" ");
        if (pos >= 0) {
            return true;
        }
        return false;
    }

    /**
     * To get the wrong characters
     * @param name a table or a field name
     * @return The wrong characters
     */
    public static String wrongCharacters2(String name) {
        return NameControls.wrongCharacters2(name);
    }

    /**
     * Calls the NameControls variant with its flag set to false; wrongCharacters2 goes through a
     * separate check.
     */
    public static String wrongCharacters(String name) {
        return NameControls.wrongCharacters(name, false);
    }

    public static boolean isSpatialAttribute(String attributeName) {
        return OrbitSQL.isSpatialAttribute(attributeName);
    }

    /**
     * Comparison ignores case, so "Name" and "NAME" clash. An empty list always gives true.
     */
    public static boolean isUniqueAttribute(ArrayList<AttributeDefinition> definitions, String attribute) {
        for (int i = 0; i < definitions.size(); i++) {
            AttributeDefinition attributeDefinition;
            attributeDefinition = definitions.get(i);
            if (attribute.equalsIgnoreCase(attributeDefinition.getName())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Check attribute names
     * @param listAttributes a list of attribute definitions
     * @param currentDefinition the definition to ignore, may be <code>null</code>
     * @param attribute the attribute name to check
     * @return <code>false</code> if the attribute exists, otherwise <code>true</code>
     */
    public static boolean isUniqueAttribute(ArrayList<AttributeDefinition> listAttributes,
                                            AttributeDefinition currentDefinition,
                                            String attribute) {
        for (int i = 0; i < listAttributes.size(); i++) {
            AttributeDefinition attributeDefinition;
            attributeDefinition = listAttributes.get(i);
            // Skipped by reference, so the definition being edited does not clash with its own
            // name, but an equal, distinct definition still does.
            if (currentDefinition != null && currentDefinition == attributeDefinition) {
                // Ignore ...
                continue;
            }
            if (attribute.equalsIgnoreCase(attributeDefinition.getName())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Load the reserved words file if it exists otherwise it returns default reserved words.
     * @param resourceLocation  The location of the resources
     * @return A list of reserved words
     */
    private static String[] loadReservedWords(String resourceLocation) {
        // Falls back to NameControls.getNotUserNames when the location is null, the file is
        // absent, it cannot be read as properties, or any exception occurs.
        try {
            Message.print("AssetInventoryChecks", "Get reserved words : " + resourceLocation);
            if (resourceLocation == null) {
                return NameControls.getNotUserNames();
            }
            File file;
            file = new File(resourceLocation);
            if (!file.exists()) {
                return NameControls.getNotUserNames();
            }
            Properties props;
            props = Resources.getProperties(file.getPath());
            if (props == null) {
                return NameControls.getNotUserNames();
            }
            // Only property keys become reserved words and values are ignored; Properties gives no
            // file order, so the array order is unspecified.
            ArrayList<String> words = new ArrayList<>();
            Enumeration e;
            e = props.keys();
            while (e.hasMoreElements()) {
                String key;
                key = (String) e.nextElement();
                words.add(key);
            }
            Message.print("AssetInventoryChecks", "Number of reserved words : " + words.size());
            return words.toArray(new String[0]);
        } catch (Exception ex) {
            Message.printError("AssetInventoryChecks", ex, "Error while get reserved words.");
        }
        return NameControls.getNotUserNames();
    }

    public static String[] getReservedWords(AssetInventoryClient client) {
        String reservedResource;
        reservedResource = AssetInventoryProperties.getLocationReservedWords(client);
        return loadReservedWords(reservedResource);
    }

    /**
     * The reserved-words file is read again on every call, so edits to it apply on the next check.
     */
    public static boolean isNotUsedName(AssetInventoryClient client, String name) {
        String[] reservedWords = AssetInventoryChecks.getReservedWords(client);
        return NameControls.isNotUsedName(reservedWords, name);
    }
}
