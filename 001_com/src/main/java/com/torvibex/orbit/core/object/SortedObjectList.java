package com.torvibex.orbit.core.object;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Objects kept sorted by object id, found by binary search.
 */
public final class SortedObjectList extends ObjectList {
    private static final Comparator<SpatialInformationObject> BY_ID = new Comparator<SpatialInformationObject>() {
        public int compare(SpatialInformationObject o1, SpatialInformationObject o2) {
            return Long.compare(o1.getObjectId(), o2.getObjectId());
        }
    };

    /** @param objects the objects, kept and sorted by id */
    public SortedObjectList(ArrayList<SpatialInformationObject> objects) {
        super(objects);
        Collections.sort(objects, BY_ID);
    }

    /** Inserts an object after the objects with a lower or equal id. */
    public void add(SpatialInformationObject object) {
        int index = search(objects, object.getObjectId());
        if (index < 0)
            index = -index - 1;
        while (index < objects.size() && objects.get(index).getObjectId() == object.getObjectId())
            index++;
        objects.add(index, object);
    }

    public int indexOf(long objectId) {
        int index = search(objects, objectId);
        if (index < 0)
            return -1;
        while (index > 0 && objects.get(index - 1).getObjectId() == objectId)
            index--;
        return index;
    }

    /**
     * Tests if a list sorted by id holds an object id.
     * @param objects the objects, sorted by id
     * @param objectId the id
     * @return true when found
     */
    public static boolean contains(ArrayList<SpatialInformationObject> objects, long objectId) {
        return search(objects, objectId) >= 0;
    }

    /* Binary search: the index of an object with the id, or -(insertion point) - 1. */
    private static int search(ArrayList<SpatialInformationObject> objects, long objectId) {
        int low = 0;
        int high = objects.size() - 1;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            long id = objects.get(mid).getObjectId();
            if (id < objectId)
                low = mid + 1;
            else if (id > objectId)
                high = mid - 1;
            else
                return mid;
        }
        return -(low + 1);
    }

    public SortedObjectList copy(boolean deep) {
        return new SortedObjectList(copyObjects(deep));
    }
}
