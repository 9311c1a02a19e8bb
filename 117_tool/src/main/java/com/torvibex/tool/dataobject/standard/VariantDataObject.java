package com.torvibex.tool.dataobject.standard;

import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;
import com.torvibex.tool.dataobject.PrimitiveTypes;

/**
 * Data object holding one variant: a Boolean, Byte, Short, Integer, Long, Float, Double,
 * Character or String.
 */
public final class VariantDataObject implements I_DataObject {
    private static final DataPropertyDefinition valueDefinition = new DataPropertyDefinition("Value", "v", "10", false);
    private static final DataPropertyDefinition[] definitions = { valueDefinition };

    private Object value;

    /**
     * Wraps a value.
     * @param value a boxed primitive, Character or String, or null
     */
    public VariantDataObject(Object value) {
        if (value != null) {
            // Rejects any other class.
            PrimitiveTypes.variantType(value);
        }
        this.value = value;
    }

    /**
     * Creates the object from stored values.
     * @param initializer the initializer
     */
    public VariantDataObject(I_DataObjectInitializer initializer) {
        initializer.setPropertyValues(this);
    }

    /**
     * Returns the value.
     * @return the value
     */
    public Object getValue() {
        return value;
    }

    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, definitions, null, null);
    }

    public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter) throws PropertyNotFoundException {
        if (definition != valueDefinition) {
            throw new PropertyNotFoundException(definition);
        }
        setter.setVariant(value);
    }

    public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter) throws PropertyNotFoundException, InvalidPropertyValueException {
        if (definition != valueDefinition) {
            throw new PropertyNotFoundException(definition);
        }
        value = getter.getVariant();
    }
}
