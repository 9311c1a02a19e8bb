/*
 * Holds one name string and one value string and exposes them as two text properties, chosen by
 * which definition instance is passed in. The two-argument constructor sets both. The initializer
 * constructor lets the initializer call setPropertyValue for each property. PropertiesDataObject
 * builds these pairs from a Properties table and reads them back, skipping any pair whose name or
 * value is null.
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
 * Data object holding one name-value pair of text.
 */
public final class PropertyDataObject implements I_DataObject {
    /**
     * Name and value have separate definition instances, and the accessors tell them apart only by
     * reference.
     */
    private static final DataPropertyDefinition nameDefinition = new DataPropertyDefinition("Name", "n", "9", false);
    private static final DataPropertyDefinition valueDefinition = new DataPropertyDefinition("Value", "v", "9", false);
    private static final DataPropertyDefinition[] definitions = { nameDefinition, valueDefinition };

    /**
     * Either string may be null, and nothing here checks for it.
     */
    private String name;
    private String value;

    /**
     * Creates a pair.
     * @param name the name
     * @param value the value
     */
    public PropertyDataObject(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Creates the object from stored values.
     * @param initializer the initializer
     */
    public PropertyDataObject(I_DataObjectInitializer initializer) {
        initializer.setPropertyValues(this);
    }

    /**
     * Returns the name.
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the value.
     * @return the value
     */
    public String getValue() {
        return value;
    }

    /**
     * Replaces the value.
     * @param value the value
     */
    public void setValue(String value) {
        // Only the value can be changed from outside; the name changes only through
        // setPropertyValue.
        this.value = value;
    }

    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, definitions, null, null);
    }

    public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter) throws PropertyNotFoundException {
        if (definition == nameDefinition) {
            // A null name or value is handed to the setter as it is.
            setter.setString(name);
        } else if (definition == valueDefinition) {
            setter.setString(value);
        } else {
            throw new PropertyNotFoundException(definition);
        }
    }

    public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter) throws PropertyNotFoundException, InvalidPropertyValueException {
        if (definition == nameDefinition) {
            // Each call replaces one field and leaves the other as it was. A pair filled with only
            // one property keeps null in the other field, and PropertiesDataObject then skips that
            // pair.
            name = getter.getString();
        } else if (definition == valueDefinition) {
            value = getter.getString();
        } else {
            throw new PropertyNotFoundException(definition);
        }
    }
}
