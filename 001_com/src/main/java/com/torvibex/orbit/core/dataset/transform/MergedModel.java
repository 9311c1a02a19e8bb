package com.torvibex.orbit.core.dataset.transform;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.model.definition.ModelDefinition;

import java.util.ArrayList;

/**
 * A model of a {@link MergedDataSet}: the models with the same id in the source datasets, or
 * given source models under one id.
 */
public final class MergedModel {
    private final ModelDefinition modelDefinition;
    private final ArrayList<DataSet> sourceDataSets = new ArrayList<DataSet>();
    private final ArrayList<Long> sourceModelIds = new ArrayList<Long>();

    /** @param modelDefinition the definition, that of the first source model */
    MergedModel(ModelDefinition modelDefinition) {
        this.modelDefinition = modelDefinition;
    }

    /**
     * Creates a merged model over given source models, whatever their ids.
     * @param modelId the id of the merged model
     * @param dataSets the source datasets, in merge order
     * @param modelIds the id of the model in each source dataset
     * @throws Exception when the definition of the first source model cannot be read
     */
    public MergedModel(long modelId, DataSet[] dataSets, long[] modelIds) throws Exception {
        if (dataSets.length == 0 || dataSets.length != modelIds.length)
            throw new IllegalArgumentException("MergedModel : Expected one model id for each of one or more datasets");
        // The definition is that of the first source model, under the merged id.
        ModelDefinition first = dataSets[0].getModelDefinition(modelIds[0]);
        if (first == null)
            throw new IllegalArgumentException("MergedModel : Dataset '" + dataSets[0].getDataSetName() + "' has no model " + modelIds[0]);
        this.modelDefinition = first.copy();
        this.modelDefinition.setId(modelId);
        for (int i = 0; i < dataSets.length; i++)
            addSource(dataSets[i], modelIds[i]);
    }

    /** Adds a source model. */
    void addSource(DataSet dataSet, long modelId) {
        sourceDataSets.add(dataSet);
        sourceModelIds.add(Long.valueOf(modelId));
    }

    /** @return the definition */
    public ModelDefinition getModelDefinition() {
        return modelDefinition;
    }

    /** @return the model id */
    public long getModelId() {
        return modelDefinition.getId();
    }

    /** @return the source datasets, in merge order */
    public DataSet[] getSourceDataSets() {
        return sourceDataSets.toArray(new DataSet[0]);
    }

    /** @return the id of the model in each source dataset */
    public long[] getSourceModelIds() {
        long[] ids = new long[sourceModelIds.size()];
        for (int i = 0; i < ids.length; i++)
            ids[i] = sourceModelIds.get(i).longValue();
        return ids;
    }
}
