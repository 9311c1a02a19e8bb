/*
 * Adapts a String[] to the I_DataObject property protocol as one string-array property. The array
 * goes straight to setStrings and comes straight back from getStrings, with no copy or per-element
 * check in this class. The initializer constructor fills the object by passing itself to the
 * initializer.
 */
package com.torvibex.tool.dataobject.standard;

import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/**
 * Data object holding a String[].
 */
public final class StringArrayDataObject implements I_DataObject {
    /**
     * The single definition, matched by reference in both accessors.
     */
    private static final DataPropertyDefinition valuesDefinition = new DataPropertyDefinition("Values", "v", "9", true);
    private static final DataPropertyDefinition[] definitions = { valuesDefinition };

    /**
     * Shared with whoever passed it in or got it from getArray; this class never copies it.
     */
    private String[] array;

    /**
     * Wraps an array; the array is not copied.
     * @param array the values
     */
    public StringArrayDataObject(String[] array) {
        this.array = array;
    }

    /**
     * Creates the object from stored values.
     * @param initializer the initializer
     */
    public StringArrayDataObject(I_DataObjectInitializer initializer) {
        initializer.setPropertyValues(this);
    }

    /**
     * Returns the values.
     * @return the array
     */
    public String[] getArray() {
        return array;
    }

    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, definitions, null, null);
    }

    public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter) throws PropertyNotFoundException {
        if (definition != valuesDefinition) {
            throw new PropertyNotFoundException(definition);
        }
        // Null and empty arrays, and null elements, are handed on exactly as they are.
        setter.setStrings(array);
    }

    public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter) throws PropertyNotFoundException, InvalidPropertyValueException {
        if (definition != valuesDefinition) {
            throw new PropertyNotFoundException(definition);
        }
        // Whatever the getter returns, including null, replaces the field.
        array = getter.getStrings();
    }
}
