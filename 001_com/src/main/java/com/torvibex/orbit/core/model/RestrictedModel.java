package com.torvibex.orbit.core.model;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.InsertOrderObjectList;
import com.torvibex.orbit.core.object.ObjectIdRestriction;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeRestriction;
import com.torvibex.orbit.core.object.spatial.restriction.SpatialRestriction;

import java.util.ArrayList;

/**
 * Iterates over the blocks of another iterator, keeping in each block only the objects that
 * pass the restrictions (null restrictions are ignored).
 */
public final class RestrictedModel implements ModelIterator {
    private final DataSet dataSet;
    private final ModelIterator iterator;
    private final ObjectIdRestriction objectIdRestriction;
    private final SpatialRestriction spatialRestriction;
    private final AttributeRestriction attributeRestriction;

    /**
     * @param dataSet the dataset, for attribute tables; may be null
     * @param iterator the iterator to filter
     * @param objectIdRestriction the object id restriction, or null
     * @param spatialRestriction the spatial restriction, or null
     * @param attributeRestriction the attribute restriction, or null
     */
    public RestrictedModel(DataSet dataSet, ModelIterator iterator, ObjectIdRestriction objectIdRestriction,
            SpatialRestriction spatialRestriction, AttributeRestriction attributeRestriction) {
        this.dataSet = dataSet;
        this.iterator = iterator;
        this.objectIdRestriction = objectIdRestriction;
        this.spatialRestriction = spatialRestriction;
        this.attributeRestriction = attributeRestriction;
    }

    /**
     * Tests an object against the restrictions that are set.
     * @throws Exception when the object cannot be tested
     */
    static boolean accepts(DataSet dataSet, ModelDefinition definition, SpatialInformationObject object, ObjectIdRestriction objectIdRestriction,
            SpatialRestriction spatialRestriction, AttributeRestriction attributeRestriction) throws Exception {
        if (objectIdRestriction != null && !objectIdRestriction.checkObject(dataSet, definition, object))
            return false;
        if (spatialRestriction != null && !spatialRestriction.checkObject(dataSet, definition, object))
            return false;
        return attributeRestriction == null || attributeRestriction.checkObject(dataSet, definition, object);
    }

    public ModelDefinition getModelDefinition() {
        return iterator.getModelDefinition();
    }

    public int getBlockCount() {
        return iterator.getBlockCount();
    }

    /** @return the next block with only the accepted objects, or null after the last block */
    public Model nextBlock() throws Exception {
        Model block = iterator.nextBlock();
        if (block == null)
            return null;
        ArrayList<SpatialInformationObject> kept = new ArrayList<SpatialInformationObject>();
        for (int i = 0; i < block.getObjectCount(); i++) {
            SpatialInformationObject object = block.getObject(i);
            if (accepts(dataSet, block.getDefinition(), object, objectIdRestriction, spatialRestriction, attributeRestriction))
                kept.add(object);
        }
        return new Model(block.getDefinition(), new InsertOrderObjectList(kept), null);
    }

    public void rewind() {
        iterator.rewind();
    }

    public void close() {
        iterator.close();
    }
}
