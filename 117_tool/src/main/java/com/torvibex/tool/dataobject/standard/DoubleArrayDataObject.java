/*
 * Adapts a double[] to the I_DataObject property protocol as one array property of variants.
 * Reading boxes each element into a Double and passes the Object[] to setVariants. Writing takes
 * the getVariants array and unboxes each element through Number.doubleValue into a new double[]. A
 * null array travels as null in both directions. The initializer constructor fills the object by
 * passing itself to the initializer.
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
 * Data object holding a double[], stored as an array of variants.
 */
public final class DoubleArrayDataObject implements I_DataObject {
    /**
     * The only definition. Both accessors compare by reference and reject anything else with
     * PropertyNotFoundException.
     */
    private static final DataPropertyDefinition valuesDefinition = new DataPropertyDefinition("Values", "v", "10", true);
    private static final DataPropertyDefinition[] definitions = { valuesDefinition };

    /**
     * Shared with the caller of the array constructor and with callers of getArray, so changes
     * made outside show in later reads.
     */
    private double[] array;

    /**
     * Wraps an array; the array is not copied.
     * @param array the values
     */
    public DoubleArrayDataObject(double[] array) {
        this.array = array;
    }

    /**
     * Creates the object from stored values.
     * @param initializer the initializer
     */
    public DoubleArrayDataObject(I_DataObjectInitializer initializer) {
        initializer.setPropertyValues(this);
    }

    /**
     * Returns the values.
     * @return the array
     */
    public double[] getArray() {
        return array;
    }

    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, definitions, null, null);
    }

    public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter) throws PropertyNotFoundException {
        if (definition != valuesDefinition) {
            throw new PropertyNotFoundException(definition);
        }
        // Null is passed on as null, not as an empty array, and setPropertyValue maps it back the
        // same way, so null and length 0 stay distinct.
        if (array == null) {
            setter.setVariants(null);
            return;
        }
        // Boxes element by element. For example, {1.5, 2.0} becomes {Double 1.5, Double 2.0}.
        Object[] values = new Object[array.length];
        for (int i = 0; i < array.length; i++) {
            values[i] = Double.valueOf(array[i]);
        }
        setter.setVariants(values);
    }

    public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter) throws PropertyNotFoundException, InvalidPropertyValueException {
        if (definition != valuesDefinition) {
            throw new PropertyNotFoundException(definition);
        }
        Object[] values = getter.getVariants();
        if (values == null) {
            array = null;
            return;
        }
        // A new array replaces the field, so an array returned earlier by getArray is left as it
        // was.
        array = new double[values.length];
        for (int i = 0; i < values.length; i++) {
            // Any Number is accepted, so an Integer 3 becomes 3.0. A null or non-numeric element
            // throws, and the message names its index.
            if (!(values[i] instanceof Number)) {
                throw new InvalidPropertyValueException(definition, "element " + i + " is not a number");
            }
            array[i] = ((Number) values[i]).doubleValue();
        }
    }
}
