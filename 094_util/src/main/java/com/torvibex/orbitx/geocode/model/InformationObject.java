package com.torvibex.orbitx.geocode.model;

import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

import java.util.ArrayList;

/**
 * The information to geocode: named values of an address (for example "street", "number" and
 * "city"), with an identifier that its {@link GeocodeResult} carries back. Keys are matched in any
 * case; the values keep the order in which they were set.
 */
public final class InformationObject implements I_DataObject {
    private static final DataPropertyDefinition identifierDefinition = new DataPropertyDefinition("Identifier", "i", "9", false);
    private static final DataPropertyDefinition keysDefinition = new DataPropertyDefinition("Keys", "k", "9", true);
    private static final DataPropertyDefinition valuesDefinition = new DataPropertyDefinition("Values", "v", "9", true);
    private static final DataPropertyDefinition[] propertyDefinitions = new DataPropertyDefinition[]{identifierDefinition, keysDefinition, valuesDefinition};

    private String identifier;
    private ArrayList<String> keys = new ArrayList<String>();
    private ArrayList<String> values = new ArrayList<String>();

    /**
     * Creates an information object without values.
     *
     * @param identifier the identifier returned with its result (may be null)
     */
    public InformationObject(String identifier) {
        this.identifier = identifier;
    }

    /**
     * Constructor for data object readers.
     */
    public InformationObject(I_DataObjectInitializer initializer) throws Exception {
        initializer.setPropertyValues(this);
    }

    /**
     * Return the identifier.
     */
    public final String getIdentifier() {
        return identifier;
    }

    /**
     * Sets a value, replacing the value of the same key.
     *
     * @param key   the key, in any case
     * @param value the value; null removes the key
     */
    public final void setValue(String key, String value) {
        int index = indexOf(key);
        if (value == null) {
            if (index >= 0) {
                keys.remove(index);
                values.remove(index);
            }
        } else if (index >= 0) {
            values.set(index, value);
        } else {
            keys.add(key);
            values.add(value);
        }
    }

    /**
     * Return the value of a key, or null when it has none.
     */
    public final String getValue(String key) {
        return getValue(key, null);
    }

    /**
     * Return the value of a key, or a default when it has none.
     */
    public final String getValue(String key, String defaultValue) {
        int index = indexOf(key);
        return (index < 0) ? defaultValue : values.get(index);
    }

    /**
     * Return the keys, in the order they were set.
     */
    public final String[] getKeys() {
        return keys.toArray(new String[0]);
    }

    /**
     * Return the address as one text: the values that are not blank, in the order they were set,
     * separated by ", ".
     */
    public final String getText() {
        StringBuilder text = new StringBuilder();
        for (String value : values) {
            if (value.trim().length() == 0) {
                continue;
            }
            if (text.length() > 0) {
                text.append(", ");
            }
            text.append(value.trim());
        }
        return text.toString();
    }

    /* The index of a key in any case, or -1. */
    private int indexOf(String key) {
        for (int i = 0; i < keys.size(); i++) {
            if (keys.get(i).equalsIgnoreCase(key)) {
                return i;
            }
        }
        return -1;
    }

    public final DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
    }

    public final void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter)
            throws PropertyNotFoundException {
        if (definition == identifierDefinition)
            setter.setString(identifier);
        else if (definition == keysDefinition)
            setter.setStrings(keys.toArray(new String[0]));
        else if (definition == valuesDefinition)
            setter.setStrings(values.toArray(new String[0]));
        else
            throw new PropertyNotFoundException(definition);
    }

    public final void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter)
            throws PropertyNotFoundException, InvalidPropertyValueException {
        if (definition == identifierDefinition) {
            identifier = getter.getString();
        } else if (definition == keysDefinition) {
            keys = toList(getter.getStrings());
        } else if (definition == valuesDefinition) {
            values = toList(getter.getStrings());
        } else {
            throw new PropertyNotFoundException(definition);
        }
    }

    /* A list of the strings of an array, empty for null. */
    private static ArrayList<String> toList(String[] strings) {
        ArrayList<String> list = new ArrayList<String>();
        if (strings != null) {
            for (String string : strings) {
                list.add(string);
            }
        }
        return list;
    }

    @Override
    public String toString() {
        return "[InformationObject:" + identifier + ",'" + getText() + "']";
    }
}
