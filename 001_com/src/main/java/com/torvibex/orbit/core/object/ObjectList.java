package com.torvibex.orbit.core.object;

import java.util.ArrayList;

/**
 * The objects of a model block, in insertion order or sorted by object id.
 */
public abstract class ObjectList {
    /** The objects. */
    protected final ArrayList<SpatialInformationObject> objects;

    /** @param objects the objects, kept (not copied) */
    protected ObjectList(ArrayList<SpatialInformationObject> objects) {
        this.objects = objects;
    }

    /** @return the number of objects */
    public final int getObjectCount() {
        return objects.size();
    }

    /** @return the object at an index */
    public final SpatialInformationObject getObject(int index) {
        return objects.get(index);
    }

    /** @return the objects in list order */
    public final SpatialInformationObject[] getObjects() {
        return objects.toArray(new SpatialInformationObject[0]);
    }

    /**
     * Adds an object where the order of the list puts it.
     * @param object the object
     */
    public abstract void add(SpatialInformationObject object);

    /**
     * @param objectId the object id
     * @return the index of the first object with that id, or -1
     */
    public abstract int indexOf(long objectId);

    /** Removes the object at an index. */
    public final void remove(int index) {
        objects.remove(index);
    }

    /** Removes every object. */
    public final void clear() {
        objects.clear();
    }

    /** @return a list of the same kind over copies or shares of the objects */
    public abstract ObjectList copy(boolean deep);

    /* Copies the objects, deeply or not. */
    final ArrayList<SpatialInformationObject> copyObjects(boolean deep) {
        ArrayList<SpatialInformationObject> copy = new ArrayList<SpatialInformationObject>(objects.size());
        for (SpatialInformationObject o : objects)
            copy.add(deep ? o.copy(true) : o);
        return copy;
    }
}
