package com.torvibex.orbit.core.dataset.modify;

import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.object.InsertOrderObjectList;
import com.torvibex.orbit.core.object.SpatialInformationObject;

import java.util.ArrayList;

/**
 * The modifications applied by a {@link ModifiedDataSet}, in order; an object is kept when
 * every modification keeps it.
 */
public final class ModificationList {
    private final ArrayList<ClipByArea> modifications = new ArrayList<ClipByArea>();

    /** Adds a modification. */
    public void add(ClipByArea modification) {
        modifications.add(modification);
    }

    /** @return true when every modification keeps the object */
    boolean accepts(SpatialInformationObject object) {
        for (ClipByArea modification : modifications)
            if (!modification.accepts(object))
                return false;
        return true;
    }

    /** @return a model holding the objects of a model that are kept */
    Model apply(Model model) {
        ArrayList<SpatialInformationObject> kept = new ArrayList<SpatialInformationObject>();
        for (int i = 0; i < model.getObjectCount(); i++)
            if (accepts(model.getObject(i)))
                kept.add(model.getObject(i));
        return new Model(model.getDefinition(), new InsertOrderObjectList(kept), null);
    }

    /** @return the objects that are kept */
    SpatialInformationObject[] apply(SpatialInformationObject[] objects) {
        ArrayList<SpatialInformationObject> kept = new ArrayList<SpatialInformationObject>();
        for (SpatialInformationObject object : objects)
            if (accepts(object))
                kept.add(object);
        return kept.toArray(new SpatialInformationObject[0]);
    }
}
