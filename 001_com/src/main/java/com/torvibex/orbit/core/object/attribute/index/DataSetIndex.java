package com.torvibex.orbit.core.object.attribute.index;

/**
 * The attribute indexes of the models of a dataset file.
 */
public final class DataSetIndex {
    private final ModelIndex[] models;

    /** @param models the model indexes */
    public DataSetIndex(ModelIndex[] models) {
        this.models = models;
    }

    /**
     * @param modelId the model id
     * @return the index of the model, or null when the model has no index
     */
    public ModelIndex findModel(long modelId) {
        for (ModelIndex model : models)
            if (model.getModelId() == modelId)
                return model;
        return null;
    }
}
