package com.torvibex.orbit.core.filter;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetGroup;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.tool.dataobject.I_DataObject;

/**
 * Selects objects of datasets: a dataset, then a model, then an object must pass. A filter is
 * initialized with the group of the datasets before filtering and closed after; it is a data
 * object so that it can be stored and sent with operations.
 */
public abstract class ObjectFilter implements I_DataObject {
    private DataSetGroup group;

    /**
     * Prepares the filter for the datasets of a group.
     * @param group the group, may be null
     */
    public void initialize(DataSetGroup group) {
        this.group = group;
    }

    /** @return the group given to {@link #initialize}, null before or after use */
    protected final DataSetGroup getGroup() {
        return group;
    }

    /** Ends the use of the filter. */
    public void close() {
        group = null;
    }

    /** @return true when objects of the dataset may pass; the base accepts every dataset */
    public boolean filterDataSet(DataSet dataSet) {
        return true;
    }

    /** @return true when objects of the model may pass; the base accepts every model */
    public boolean filterModel(DataSet dataSet, ModelDefinition model) {
        return true;
    }

    /** @return true when the object passes */
    public abstract boolean filterObject(DataSet dataSet, ModelDefinition model, SpatialInformationObject object);
}
