package com.torvibex.app.ext.mapping.metadata;

import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/**
 * One metadata entry of a mapping resource: a metadata type (see MetaDataTypes) with its value.
 */
public final class MetaDataConfiguration implements I_DataObject {

    private static final DataPropertyDefinition nameDefinition = new DataPropertyDefinition("name", "n", "9", false);
    private static final DataPropertyDefinition valueDefinition = new DataPropertyDefinition("value", "v", "9", false);
    private static final DataPropertyDefinition[] definitions = { nameDefinition, valueDefinition };

    /** The metadata type. */
    public String name;
    /** The value, empty when not filled in. */
    public String value;

    /**
     * Creates an entry.
     * @param name the metadata type
     * @param value the value
     */
    public MetaDataConfiguration(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Creates an entry from its stored properties.
     * @param initializer the initializer
     * @throws Exception when a property cannot be set
     */
    public MetaDataConfiguration(I_DataObjectInitializer initializer) throws Exception {
        initializer.setPropertyValues(this);
        if (value == null) {
            value = "";
        }
    }

    @Override
    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, definitions, null, null);
    }

    @Override
    public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter valueSetter) throws PropertyNotFoundException {
        if (definition == nameDefinition) {
            valueSetter.setString(name);
        }
        else if (definition == valueDefinition) {
            valueSetter.setString(value);
        }
        else {
            throw new PropertyNotFoundException(definition);
        }
    }

    @Override
    public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter valueGetter) throws PropertyNotFoundException, InvalidPropertyValueException {
        if (definition == nameDefinition) {
            name = valueGetter.getString();
        }
        else if (definition == valueDefinition) {
            value = valueGetter.getString();
        }
        else {
            throw new PropertyNotFoundException(definition);
        }
    }

    /**
     * Get the metadata type.
     * @return the metadata type
     */
    public String getName() {
        return name;
    }

    /**
     * Get the value.
     * @return the value
     */
    public String getValue() {
        return value;
    }

    /**
     * Set the value.
     * @param value the value
     */
    public void setValue(String value) {
        this.value = value;
    }
}
