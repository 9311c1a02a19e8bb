package com.torvibex.orbit.core.object;

import java.util.ArrayList;

/**
 * Objects kept in the order they were added.
 */
public final class InsertOrderObjectList extends ObjectList {

    /** @param objects the objects, kept (not copied) */
    @SuppressWarnings("unchecked")
    public InsertOrderObjectList(ArrayList objects) {
        super((ArrayList<SpatialInformationObject>)objects);
    }

    /** @return an empty list with room for a number of objects */
    public static InsertOrderObjectList create(int capacity) {
        return new InsertOrderObjectList(new ArrayList<SpatialInformationObject>(Math.max(capacity, 1)));
    }

    /** Appends an object. */
    public void add(SpatialInformationObject object) {
        objects.add(object);
    }

    public int indexOf(long objectId) {
        for (int i = 0; i < objects.size(); i++)
            if (objects.get(i).getObjectId() == objectId)
                return i;
        return -1;
    }

    public InsertOrderObjectList copy(boolean deep) {
        return new InsertOrderObjectList(copyObjects(deep));
    }
}
