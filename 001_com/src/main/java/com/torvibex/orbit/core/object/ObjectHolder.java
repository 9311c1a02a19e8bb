package com.torvibex.orbit.core.object;

/**
 * An object together with the names of its dataset and model, as handed out by a dataset
 * server.
 */
public final class ObjectHolder {
    private final String dataSetName;
    private final long modelId;
    private final SpatialInformationObject object;

    /**
     * @param dataSetName the dataset name
     * @param modelId the model id
     * @param object the object
     */
    public ObjectHolder(String dataSetName, long modelId, SpatialInformationObject object) {
        this.dataSetName = dataSetName;
        this.modelId = modelId;
        this.object = object;
    }

    /** @return the dataset name */
    public String getDataSetName() {
        return dataSetName;
    }

    /** @return the model id */
    public long getModelId() {
        return modelId;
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
        return new ObjectReference(dataSetName, modelId, object.getObjectId());
    }

    @Override
    public String toString() {
        return "[ObjectHolder:dataset='" + dataSetName + "',model=" + modelId + ",object=" + object.getObjectId() + "]";
    }
}
