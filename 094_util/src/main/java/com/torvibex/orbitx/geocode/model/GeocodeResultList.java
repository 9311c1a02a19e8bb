/*
 * Holds the geocode results of one request in order and exposes them to the data object framework
 * as a single object-array property. Callers build the list with add, or a reader fills it through
 * the initializer constructor. Writers read it back through getPropertyDefinitions and
 * getPropertyValue. The property is selected by reference to its static definition, not by name.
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
 * The answer to an {@link InformationObjectList}: one result for each information object, in
 * the order of the list.
 */
public final class GeocodeResultList implements I_DataObject {
    /**
     * getPropertyValue and setPropertyValue compare definitions by reference, so only this
     * instance selects the property. Any other definition throws PropertyNotFoundException, even
     * one with the same name.
     */
    private static final DataPropertyDefinition resultsDefinition = new DataPropertyDefinition("GeocodeResults", "r", GeocodeResult.class.getName(), true);
    private static final DataPropertyDefinition[] propertyDefinitions = new DataPropertyDefinition[]{resultsDefinition};

    private ArrayList<GeocodeResult> results = new ArrayList<GeocodeResult>();

    /**
     * Creates an empty list.
     */
    public GeocodeResultList() {
    }

    /**
     * Constructor for data object readers.
     */
    public GeocodeResultList(I_DataObjectInitializer initializer) throws Exception {
        // The field initializer has already created the empty list when this runs, so a reader
        // that sets no property leaves the list empty.
        initializer.setPropertyValues(this);
    }

    /**
     * Adds a result at the end.
     */
    public final void add(GeocodeResult result) {
        results.add(result);
    }

    /**
     * Return the number of results.
     */
    public final int getCount() {
        return results.size();
    }

    /**
     * Return the result at an index.
     */
    public final GeocodeResult get(int index) {
        // Valid indexes run from 0 to getCount() - 1; any other index throws
        // IndexOutOfBoundsException.
        return results.get(index);
    }

    public final DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
    }

    public final void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter)
            throws PropertyNotFoundException {
        if (definition == resultsDefinition)
            setter.setObjects(results.toArray(new GeocodeResult[0]));
        else
            throw new PropertyNotFoundException(definition);
    }

    public final void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter)
            throws PropertyNotFoundException, InvalidPropertyValueException {
        if (definition == resultsDefinition) {
            // A fresh list replaces any earlier results, so setting the property twice keeps only
            // the second read. A null array leaves the list empty, and a null element is kept as a
            // null result.
            results = new ArrayList<GeocodeResult>();
            I_DataObject[] read = getter.getObjects();
            if (read != null) {
                for (I_DataObject object : read) {
                    // An element that is not a GeocodeResult makes this cast throw
                    // ClassCastException partway through, leaving the results read so far in the
                    // new list.
                    results.add((GeocodeResult) object);
                }
            }
        } else {
            throw new PropertyNotFoundException(definition);
        }
    }
}
