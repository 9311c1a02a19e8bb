package com.torvibex.orbit.core.filter;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;

/**
 * A filter deciding by model: every object of an accepted model passes.
 */
public abstract class ModelFilter extends ObjectFilter {

    @Override
    public abstract boolean filterModel(DataSet dataSet, ModelDefinition model);

    /** @return the decision for the model of the object */
    public final boolean filterObject(DataSet dataSet, ModelDefinition model, SpatialInformationObject object) {
        return filterModel(dataSet, model);
    }
}
