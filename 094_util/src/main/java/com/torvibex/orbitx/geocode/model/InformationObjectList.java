/*
 * Holds the information objects sent in one geocode request in order and exposes them to the data
 * object framework as a single object-array property. Callers build the list with add, or a reader
 * fills it through the initializer constructor. Writers read it back through
 * getPropertyDefinitions and getPropertyValue. The property is matched by reference to its static
 * definition.
 */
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
 * Information objects geocoded in one request; the answer is a {@link GeocodeResultList} with a
 * result for each, in the same order.
 */
public final class InformationObjectList implements I_DataObject {
    /**
     * Compared by reference in getPropertyValue and setPropertyValue; a definition that is not
     * this very instance throws PropertyNotFoundException.
     */
    private static final DataPropertyDefinition objectsDefinition = new DataPropertyDefinition("InformationObjects", "o", InformationObject.class.getName(), true);
    private static final DataPropertyDefinition[] propertyDefinitions = new DataPropertyDefinition[]{objectsDefinition};

    private ArrayList<InformationObject> objects = new ArrayList<InformationObject>();

    /**
     * Creates an empty list.
     */
    public InformationObjectList() {
    }

    /**
     * Constructor for data object readers.
     */
    public InformationObjectList(I_DataObjectInitializer initializer) throws Exception {
        // The objects field is already an empty list here, so a reader that supplies no property
        // yields an empty request.
        initializer.setPropertyValues(this);
    }

    /**
     * Adds an information object at the end.
     */
    public final void add(InformationObject informationObject) {
        objects.add(informationObject);
    }

    /**
     * Return the number of information objects.
     */
    public final int getCount() {
        return objects.size();
    }

    /**
     * Return the information object at an index.
     */
    public final InformationObject get(int index) {
        // Valid indexes run from 0 to getCount() - 1; others throw IndexOutOfBoundsException.
        return objects.get(index);
    }

    public final DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
    }

    public final void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter)
            throws PropertyNotFoundException {
        // The setter receives a new array, so later changes to it leave this list unchanged.
        if (definition == objectsDefinition)
            setter.setObjects(objects.toArray(new InformationObject[0]));
        else
            throw new PropertyNotFoundException(definition);
    }

    public final void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter)
            throws PropertyNotFoundException, InvalidPropertyValueException {
        if (definition == objectsDefinition) {
            // Replaces, not appends: objects added before are dropped. A null array gives an empty
            // list, and null elements are kept.
            objects = new ArrayList<InformationObject>();
            I_DataObject[] read = getter.getObjects();
            if (read != null) {
                for (I_DataObject object : read) {
                    // A non-InformationObject element throws ClassCastException here, leaving only
                    // the objects before it in the list.
                    objects.add((InformationObject) object);
                }
            }
        } else {
            throw new PropertyNotFoundException(definition);
        }
    }
}
