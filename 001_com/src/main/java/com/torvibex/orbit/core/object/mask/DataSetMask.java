package com.torvibex.orbit.core.object.mask;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * The objects of a dataset that are let through, by model id and object id.
 */
public final class DataSetMask {
    private final HashMap<Long, HashSet<Long>> objects = new HashMap<Long, HashSet<Long>>();

    /** Lets an object through. */
    public void add(long modelId, long objectId) {
        HashSet<Long> ids = objects.get(Long.valueOf(modelId));
        if (ids == null)
            objects.put(Long.valueOf(modelId), ids = new HashSet<Long>());
        ids.add(Long.valueOf(objectId));
    }

    /** @return true when the object is let through */
    public boolean contains(long modelId, long objectId) {
        HashSet<Long> ids = objects.get(Long.valueOf(modelId));
        return ids != null && ids.contains(Long.valueOf(objectId));
    }

    /** @return the model id and object id of every object let through, one pair after the other */
    public long[] listPairs() {
        int count = 0;
        for (HashSet<Long> ids : objects.values())
            count += ids.size();
        long[] pairs = new long[2 * count];
        int i = 0;
        for (Map.Entry<Long, HashSet<Long>> entry : objects.entrySet()) {
            for (Long id : entry.getValue()) {
                pairs[i++] = entry.getKey().longValue();
                pairs[i++] = id.longValue();
            }
        }
        return pairs;
    }

    /** @return true when some object of the model is let through */
    public boolean containsModel(long modelId) {
        return objects.containsKey(Long.valueOf(modelId));
    }
}
