/*
 * Keeps the ordered render parameter values of a legend display item and exposes them to the data
 * object framework as the single property "ParameterValue" (tag "p"). Reading replaces the whole
 * list with the objects a getter supplies, while add appends. find scans in insertion order, so
 * when two entries share a name the first one wins.
 */
package com.torvibex.orbit.core.legend.display;

import com.torvibex.tool.Types;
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
 * The render parameter values of a legend display item.
 */
public final class ParameterValueList implements I_DataObject {
    private static final DataPropertyDefinition valueProperty = new DataPropertyDefinition("ParameterValue", "p",
            ParameterValue.class.getName(), true);
    private static final DataPropertyDefinition[] propertyDefinitions = {valueProperty};

    /**
     * Not final, because setPropertyValue swaps in a new list rather than adding to this one.
     */
    private ArrayList<ParameterValue> values = new ArrayList<ParameterValue>();

    /** Creates an empty list. */
    public ParameterValueList() {
    }

    /** Creates a list filled by an initializer. */
    public static I_DataObject newDataObject(I_DataObjectInitializer initializer) {
        return initializer.setPropertyValues(new ParameterValueList());
    }

    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
    }

    public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter) throws PropertyNotFoundException {
        if (definition == valueProperty)
            setter.setObjects(values.toArray());
        else
            throw new PropertyNotFoundException(definition);
    }

    public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter) throws PropertyNotFoundException, InvalidPropertyValueException {
        if (definition == valueProperty) {
            I_DataObject[] objects = getter.getObjects();
            // A null array from the getter gives an empty list, so size, get and find never meet a
            // null list.
            values = objects == null ? new ArrayList<ParameterValue>() : Types.getTypedList(objects, new ParameterValue[0]);
        } else
            throw new PropertyNotFoundException(definition);
    }

    /** Adds a value. */
    public void add(ParameterValue value) {
        values.add(value);
    }

    /** @return the number of values */
    public int size() {
        return values.size();
    }

    /** @return the value at an index */
    public ParameterValue get(int index) {
        return values.get(index);
    }

    /** @return the value of a parameter, ignoring case, or null */
    public ParameterValue find(String parameterName) {
        // Entries with a null name are skipped, and a null argument matches nothing because
        // equalsIgnoreCase returns false for null. With entries "Color" then "color",
        // find("COLOR") returns the first one.
        for (ParameterValue value : values)
            if (value.getParameterName() != null && value.getParameterName().equalsIgnoreCase(parameterName))
                return value;
        return null;
    }
}
