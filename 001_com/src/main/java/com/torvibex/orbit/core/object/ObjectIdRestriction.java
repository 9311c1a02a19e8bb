package com.torvibex.orbit.core.object;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.model.definition.ModelDefinition;

import java.util.Arrays;

/**
 * Selects objects by id: a list of ids (type 0), or every n-th id for thinning (type 1).
 */
public final class ObjectIdRestriction implements ObjectRestriction {
    /** Type of a restriction to a list of ids. */
    public static final int TYPE_IDS = 0;
    /** Type of a restriction to the ids that are a multiple of the thinning. */
    public static final int TYPE_THINNING = 1;

    private final int type;
    private final long[] objectIds;
    private final int thinning;

    private ObjectIdRestriction(int type, long[] objectIds, int thinning) {
        this.type = type;
        this.objectIds = objectIds;
        this.thinning = thinning;
    }

    /** Restricts to one object id. */
    public ObjectIdRestriction(long objectId) {
        this(TYPE_IDS, new long[] {objectId}, 0);
    }

    /**
     * Restricts to a list of ids.
     * @param objectIds the ids
     * @return the restriction, or null for a null list
     */
    public static ObjectIdRestriction create(long[] objectIds) {
        if (objectIds == null)
            return null;
        long[] sorted = objectIds.clone();
        Arrays.sort(sorted);
        return new ObjectIdRestriction(TYPE_IDS, sorted, 0);
    }

    /**
     * Restricts to the ids that are a multiple of a thinning factor.
     * @param thinning the factor, at least 1
     * @return the restriction
     */
    public static ObjectIdRestriction createThinning(int thinning) {
        if (thinning < 1)
            throw new IllegalArgumentException("ObjectIdRestriction : Invalid thinning " + thinning);
        return new ObjectIdRestriction(TYPE_THINNING, new long[0], thinning);
    }

    /** @return {@link #TYPE_IDS} or {@link #TYPE_THINNING} */
    public int getType() {
        return type;
    }

    /** @return the sorted ids, empty for thinning */
    public long[] getObjectIds() {
        return objectIds;
    }

    /** @return the thinning factor, 0 for a list of ids */
    public int getThinning() {
        return thinning;
    }

    /** @return true when an id is selected */
    public boolean contains(long objectId) {
        if (type == TYPE_THINNING)
            return objectId % thinning == 0;
        return Arrays.binarySearch(objectIds, objectId) >= 0;
    }

    public boolean checkObject(DataSet dataSet, ModelDefinition model, SpatialInformationObject object) {
        return contains(object.getObjectId());
    }
}
