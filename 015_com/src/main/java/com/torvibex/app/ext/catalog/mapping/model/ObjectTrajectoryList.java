/*
 * Holds a list of CRSSpatialObject trajectories and exposes it as one data-object property,
 * "CrsSpatialObject", for the dataobject framework to read and write. getPropertyValue hands the
 * list out as an object array, and setPropertyValue replaces the whole list with a typed list
 * built from the getter's objects. The no-argument constructor starts with an empty list for
 * addObjectTrajectory, while the initializer constructor leaves the list unset until the
 * initializer calls setPropertyValue.
 */
package com.torvibex.app.ext.catalog.mapping.model;

import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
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
import java.util.List;

public final class ObjectTrajectoryList implements I_DataObject {

    /**
     * get and set compare definitions by identity, so only this exact instance is recognised as
     * the property.
     */
    private static final DataPropertyDefinition crsDefinition = new DataPropertyDefinition("CrsSpatialObject", "cso", CRSSpatialObject.class.getCanonicalName(), true);
    private static final DataPropertyDefinition[] propertyDefinitions = new DataPropertyDefinition[]{crsDefinition};

    /**
     * setPropertyValue assigns a new list here, so references taken earlier keep the old list.
     */
    public List<CRSSpatialObject> crsSpatialObjects;

    /**
     * Creates an empty list.
     */
    public ObjectTrajectoryList() {
        crsSpatialObjects = new ArrayList<CRSSpatialObject>();
    }

    /**
     *
     * @param crsSpatialObject The trajectory object to add
     */
    public final void addObjectTrajectory(final CRSSpatialObject crsSpatialObject) {
        crsSpatialObjects.add(crsSpatialObject);
    }

    /**
     * The list stays null unless the initializer sets this property, so it must be set before the
     * list is used.
     */
    public ObjectTrajectoryList(I_DataObjectInitializer dataObjectInitializer) throws Exception {
        dataObjectInitializer.setPropertyValues(this);
    }

    @Override
    public final DataPropertyDefinitionList getPropertyDefinitions() {
        // A new list object is built on each call, always wrapping the same single definition.
        return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
    }

    @Override
    public final void getPropertyValue(DataPropertyDefinition propertyDefinition, I_PropertyValueSetter propertyValueSetter) throws PropertyNotFoundException {
        // A definition that is equal but not this very instance falls through to
        // PropertyNotFoundException.
        if (propertyDefinition == crsDefinition) {
            propertyValueSetter.setObjects(crsSpatialObjects.toArray());
        } else {
            throw new PropertyNotFoundException(propertyDefinition);
        }
    }

    @Override
    public final void setPropertyValue(DataPropertyDefinition propertyDefinition, I_PropertyValueGetter propertyValueGetter) throws PropertyNotFoundException, InvalidPropertyValueException {
        if (propertyDefinition == crsDefinition) {
            crsSpatialObjects = Types.getTypedList(propertyValueGetter.getObjects(), new CRSSpatialObject[0]);
            return;
        }
        throw new PropertyNotFoundException(propertyDefinition);
    }

    /**
     *
     * @return An array of CRS objects
     */
    public final CRSSpatialObject[] getCrsSpatialObjects() {
        // A fresh array is returned each call, so changing it does not alter the stored list.
        return crsSpatialObjects.toArray(new CRSSpatialObject[0]);
    }

}
