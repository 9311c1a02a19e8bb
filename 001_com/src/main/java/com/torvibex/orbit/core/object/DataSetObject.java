package com.torvibex.orbit.core.object;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.tool.Strings;

/**
 * An object together with its dataset and model definition.
 */
public final class DataSetObject {
    private final DataSet dataSet;
    private final ModelDefinition model;
    private final SpatialInformationObject object;

    /**
     * @param dataSet the dataset
     * @param model the model definition
     * @param object the object
     */
    public DataSetObject(DataSet dataSet, ModelDefinition model, SpatialInformationObject object) {
        this.dataSet = dataSet;
        this.model = model;
        this.object = object;
    }

    /** @return the dataset */
    public DataSet getDataSet() {
        return dataSet;
    }

    /** @return the dataset name */
    public String getDataSetName() {
        return dataSet.getDataSetName();
    }

    /** @return the model definition */
    public ModelDefinition getModel() {
        return model;
    }

    /** @return the model id */
    public long getModelId() {
        return model.getId();
    }

    /** @return the object */
    public SpatialInformationObject getObject() {
        return object;
    }

    /** @return the object id */
    public long getObjectId() {
        return object.getObjectId();
    }

    /** @return a reference to the object */
    public ObjectReference getReference() {
        return new ObjectReference(getDataSetName(), getModelId(), getObjectId());
    }

    /** @return true when both refer to the same dataset name, model id and object id */
    public boolean same(DataSetObject other) {
        return other != null && Strings.equals(getDataSetName(), other.getDataSetName()) && getModelId() == other.getModelId()
                && getObjectId() == other.getObjectId();
    }

    @Override
    public String toString() {
        return "[DataSetObject:dataset='" + getDataSetName() + "',model=" + getModelId() + ",object=" + getObjectId() + "]";
    }
}
