/*
 * Exposes a byte array as a data object with one text property, so the binary and DataKey readers
 * and writers can store raw bytes as Base64 text. Values come either directly through the array
 * constructor or through the initializer constructor, which calls back into setPropertyValue.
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
import com.torvibex.tool.dataobject.util.Base64;

/**
 * Data object holding a byte[], stored as Base64 text.
 */
public final class ByteArrayDataObject implements I_DataObject {
    /**
     * Checked by identity in the accessors, so only this instance, as handed out by
     * getPropertyDefinitions, is accepted.
     */
    private static final DataPropertyDefinition dataDefinition = new DataPropertyDefinition("Data", "d", "9", false);
    private static final DataPropertyDefinition[] definitions = { dataDefinition };

    private byte[] array;

    /**
     * Wraps an array; the array is not copied.
     * @param array the bytes
     */
    public ByteArrayDataObject(byte[] array) {
        this.array = array;
    }

    /**
     * Creates the object from stored values.
     * @param initializer the initializer
     */
    public ByteArrayDataObject(I_DataObjectInitializer initializer) {
        // The array stays null until the initializer sets the Data property; if it never does,
        // getArray returns null.
        initializer.setPropertyValues(this);
    }

    /**
     * Returns the bytes.
     * @return the array
     */
    public byte[] getArray() {
        return array;
    }

    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, definitions, null, null);
    }

    public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter) throws PropertyNotFoundException {
        if (definition != dataDefinition) {
            throw new PropertyNotFoundException(definition);
        }
        // A null array is written as a null string, which setPropertyValue turns back into null.
        setter.setString(array == null ? null : Base64.toBase64(array).toString());
    }

    public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter) throws PropertyNotFoundException, InvalidPropertyValueException {
        if (definition != dataDefinition) {
            throw new PropertyNotFoundException(definition);
        }
        String text = getter.getString();
        try {
            // Malformed text surfaces as InvalidPropertyValueException naming the definition.
            array = (text == null) ? null : Base64.fromBase64(text);
        } catch (IllegalArgumentException e) {
            throw new InvalidPropertyValueException(definition, "not Base64: " + e.getMessage());
        }
    }
}
