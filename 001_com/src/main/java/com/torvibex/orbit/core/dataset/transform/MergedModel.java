package com.torvibex.orbit.core.dataset.transform;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.model.definition.ModelDefinition;

import java.util.ArrayList;

/**
 * A model of a {@link MergedDataSet}: the models with the same id in the source datasets.
 */
public final class MergedModel {
    private final ModelDefinition modelDefinition;
    private final ArrayList<DataSet> sourceDataSets = new ArrayList<DataSet>();
    private final ArrayList<Long> sourceModelIds = new ArrayList<Long>();

    /** @param modelDefinition the definition, that of the first source model */
    MergedModel(ModelDefinition modelDefinition) {
        this.modelDefinition = modelDefinition;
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
