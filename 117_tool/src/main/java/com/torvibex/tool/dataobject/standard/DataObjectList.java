/*
 * Wraps an array of data objects of mixed classes as one data object with a single array property,
 * Item, so a whole list can be written and read as one value.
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
 * Data object holding an array of data objects of any class.
 */
public final class DataObjectList implements I_DataObject {
    /**
     * The element type is the interface name, so element classes are not fixed; in the binary form
     * each element is stored with its own class name, which the reader loads.
     */
    private static final DataPropertyDefinition itemDefinition = new DataPropertyDefinition("Item", "i", I_DataObject.class.getName(), true);
    private static final DataPropertyDefinition[] definitions = { itemDefinition };

    private I_DataObject[] list;

    /**
     * Wraps an array; the array is not copied.
     * @param list the objects
     */
    public DataObjectList(I_DataObject[] list) {
        this.list = list;
    }

    /**
     * Creates the object from stored values.
     * @param initializer the initializer
     */
    public DataObjectList(I_DataObjectInitializer initializer) {
        initializer.setPropertyValues(this);
    }

    /**
     * Returns the objects.
     * @return the array
     */
    public I_DataObject[] getList() {
        return list;
    }

    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, definitions, null, null);
    }

    public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter) throws PropertyNotFoundException {
        if (definition != itemDefinition) {
            throw new PropertyNotFoundException(definition);
        }
        // The internal array is passed as is, so a null list is reported as null.
        setter.setObjects(list);
    }

    public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter) throws PropertyNotFoundException, InvalidPropertyValueException {
        if (definition != itemDefinition) {
            throw new PropertyNotFoundException(definition);
        }
        // Replaces the array with the getter's result without copying; elements keep whatever
        // classes were read.
        list = getter.getObjects();
    }
}
