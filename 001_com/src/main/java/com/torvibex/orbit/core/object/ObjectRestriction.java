package com.torvibex.orbit.core.object;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.model.definition.ModelDefinition;

/**
 * A condition selecting objects of a model: by id, by location or by attribute values.
 */
public interface ObjectRestriction {
    /**
     * Tests an object.
     * @param dataSet the dataset of the object, may be null
     * @param model the model definition
     * @param object the object
     * @return true when the object is selected
     * @throws Exception when the object cannot be tested
     */
    boolean checkObject(DataSet dataSet, ModelDefinition model, SpatialInformationObject object) throws Exception;
}
