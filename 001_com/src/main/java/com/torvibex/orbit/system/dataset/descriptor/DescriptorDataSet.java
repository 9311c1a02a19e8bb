package com.torvibex.orbit.system.dataset.descriptor;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.WrapperDataSet;
import com.torvibex.orbit.core.model.ModelIterator;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.ObjectIdRestriction;
import com.torvibex.orbit.core.object.attribute.AttributeNameList;
import com.torvibex.orbit.core.object.attribute.AttributeRestriction;
import com.torvibex.orbit.core.object.spatial.restriction.SpatialRestriction;
import com.torvibex.orbit.core.render.ViewDefinition;

/**
 * A dataset read by a resource driver, seen through the resource descriptor of the resource: the
 * description is adjusted by the dataset operations of the descriptor, and the model definitions
 * by its model operations, once, before models are first read.
 */
public final class DescriptorDataSet extends WrapperDataSet {

    private final ResourceDescriptor descriptor;
    private final String userName;
    private final DataSet dataSet;
    private boolean modelsProcessed;

    /**
     * @param descriptor Descriptor of the resource
     * @param userName User name given to the dataset (null to keep the one of the description)
     * @param dataSet Dataset read by the driver
     */
    public DescriptorDataSet(ResourceDescriptor descriptor, String userName, DataSet dataSet) {
        this.descriptor = descriptor;
        this.userName = userName;
        this.dataSet = dataSet;
    }

    @Override
    protected final DataSet getWrappedDataSet() {
        return dataSet;
    }

    /**
     * Applies the model operations to the definitions of the wrapped dataset, the first time only.
     */
    private synchronized void processModels() throws Exception {
        if (modelsProcessed) return;
        modelsProcessed = true;
        descriptor.processModelDefinitions(dataSet.getModelDefinitions(), false);
    }

    /**
     * @return A copy of the description of the wrapped dataset, adjusted by the descriptor
     */
    @Override
    public final DataSetDescription getDataSetDescription() throws Exception {
        checkOpen();
        DataSetDescription description = dataSet.getDataSetDescription();
        if (description == null) return null;
        description = description.copy();
        descriptor.processDataSetDescription(description, false);
        if (userName != null) description.setUserName(userName);
        return description;
    }

    @Override
    public final ModelDefinition[] getModelDefinitions() throws Exception {
        processModels();
        return super.getModelDefinitions();
    }

    @Override
    public final ModelDefinition getModelDefinition(long modelId) throws Exception {
        processModels();
        return super.getModelDefinition(modelId);
    }

    @Override
    public final ModelIterator getModel(long modelId, ViewDefinition view, boolean spatial, boolean attributes, AttributeNameList attributeNames) throws Exception {
        processModels();
        return super.getModel(modelId, view, spatial, attributes, attributeNames);
    }

    @Override
    public final ModelIterator getModel(long modelId, ObjectIdRestriction objectIdRestriction, SpatialRestriction spatialRestriction,
            AttributeRestriction attributeRestriction, boolean spatial, boolean attributes, AttributeNameList attributeNames) throws Exception {
        processModels();
        return super.getModel(modelId, objectIdRestriction, spatialRestriction, attributeRestriction, spatial, attributes, attributeNames);
    }

    @Override
    public final ModelIterator getModelContent(long modelId) throws Exception {
        processModels();
        return super.getModelContent(modelId);
    }
}
