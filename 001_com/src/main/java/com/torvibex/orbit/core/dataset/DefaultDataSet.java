package com.torvibex.orbit.core.dataset;

import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.ModelIterator;
import com.torvibex.orbit.core.object.ObjectIdRestriction;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeRestriction;
import com.torvibex.orbit.core.object.spatial.restriction.SpatialRestriction;

/**
 * Default implementations of dataset queries in terms of the other dataset calls.
 */
public final class DefaultDataSet {

    private DefaultDataSet() {
    }

    /**
     * Reads the objects of a model passing restrictions, through
     * {@link DataSet#getModel(long, ObjectIdRestriction, SpatialRestriction, AttributeRestriction, boolean, boolean, com.torvibex.orbit.core.object.attribute.AttributeNameList)};
     * the restrictions are checked again on every object, for datasets that only use them to
     * narrow their reading.
     * @param dataSet the dataset
     * @param modelId the model id
     * @param objectIdRestriction the object id restriction, or null
     * @param spatialRestriction the spatial restriction, or null
     * @param attributeRestriction the attribute restriction, or null
     * @return the objects; an empty array for an unknown model
     * @throws Exception when the model cannot be read
     */
    public static SpatialInformationObject[] getObjects(DataSet dataSet, long modelId, ObjectIdRestriction objectIdRestriction,
            SpatialRestriction spatialRestriction, AttributeRestriction attributeRestriction) throws Exception {
        ModelIterator iterator = dataSet.getModel(modelId, objectIdRestriction, spatialRestriction, attributeRestriction, true, true, null);
        if (iterator == null)
            return new SpatialInformationObject[0];
        try {
            return Model.filterModelObjects(dataSet, iterator, objectIdRestriction, spatialRestriction, attributeRestriction);
        } finally {
            iterator.close();
        }
    }
}
