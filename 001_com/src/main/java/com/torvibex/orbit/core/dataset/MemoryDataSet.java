package com.torvibex.orbit.core.dataset;

import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendStore;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.ModelIterator;
import com.torvibex.orbit.core.model.ModelMerger;
import com.torvibex.orbit.core.model.RestrictedModel;
import com.torvibex.orbit.core.model.SingleModelIterator;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.ObjectIdRestriction;
import com.torvibex.orbit.core.object.ObjectReference;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeNameList;
import com.torvibex.orbit.core.object.attribute.AttributeRestriction;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.restriction.SpatialRestriction;
import com.torvibex.orbit.core.object.spatial.restriction.ViewRestriction;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.table.AttributeTableManager;
import com.torvibex.orbit.core.table.LocalAttributeTableManager;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.descriptor.ResourceDescriptor;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChangeList;
import com.torvibex.tool.Files;
import com.torvibex.tool.status.StatusList;

import java.util.Properties;

/**
 * A dataset held in memory: its models, description and legend, with the permissions and
 * resource information it was given. It can be read from and saved to a file.
 */
public final class MemoryDataSet extends AbstractDataSet {
    private DataSetDescription description;
    private final DataSetPermissions permissions;
    private Model[] models;
    private Legend legend;
    private final String resourceName;
    private final Properties resourceInfo;
    private final ResourceDescriptor resourceDescriptor;
    private boolean closed;

    /**
     * @param description the description
     * @param permissions what may be changed
     * @param models the models, kept (not copied)
     * @param legend the legend, or null
     * @param resourceName the name of the resource, or null for the dataset name
     * @param resourceInfo information on the resource, or null
     * @param resourceDescriptor the descriptor of the resource, or null
     */
    public MemoryDataSet(DataSetDescription description, DataSetPermissions permissions, Model[] models, Legend legend,
            String resourceName, Properties resourceInfo, ResourceDescriptor resourceDescriptor) {
        if (description == null)
            throw new IllegalArgumentException("MemoryDataSet : The description is null");
        if (permissions == null)
            throw new IllegalArgumentException("MemoryDataSet : The permissions are null");
        if (models == null)
            throw new IllegalArgumentException("MemoryDataSet : The models are null");
        this.description = description;
        this.permissions = permissions;
        this.models = models;
        this.legend = legend;
        this.resourceName = resourceName;
        this.resourceInfo = resourceInfo;
        this.resourceDescriptor = resourceDescriptor;
    }

    /** A dataset without resource information. */
    public MemoryDataSet(DataSetDescription description, DataSetPermissions permissions, Model[] models, Legend legend) {
        this(description, permissions, models, legend, null, null, null);
    }

    /**
     * Reads a dataset file into memory.
     * @param path the file
     * @return the dataset, with full editing permissions
     * @throws Exception when the file cannot be read
     */
    public static MemoryDataSet loadFile(String path) throws Exception {
        I_OrbitClient client = OrbitClientFactory.create();
        client.open();
        try {
            I_DataSet dataSet = client.openDataSet(path);
            Model[] models = dataSet.getModels();
            DataSetDescription description = dataSet.getDataSetDescription().copy();
            Legend legend = dataSet.getLegend();
            Properties info = dataSet.getResourceInfo();
            ResourceDescriptor descriptor = dataSet.getResourceDescriptor();
            dataSet.close();
            return new MemoryDataSet(description, DataSetPermissions.FULL_EDITING, models, legend, path, info, descriptor);
        } finally {
            client.close();
        }
    }

    /**
     * Writes the models to a file.
     * @param path the file
     * @param writeDescriptor true to also store the CRS and data type of the description with the file
     * @param writeLegend true to also write the legend, when there is one, beside the file (".olg")
     * @throws Exception when the file cannot be written
     */
    public void saveFile(String path, boolean writeDescriptor, boolean writeLegend) throws Exception {
        checkClosed();
        if (writeDescriptor) {
            DataSetUnit.saveFile(path, description, models);
        } else {
            I_OrbitClient client = OrbitClientFactory.create();
            client.open();
            try {
                I_DataSet dataSet = client.openDataSet(path);
                dataSet.setModels(models, true);
                dataSet.close();
            } finally {
                client.close();
            }
        }
        if (writeLegend && legend != null)
            LegendStore.writeLegend(Files.replaceExtension(path, "olg"), "Orbit Legend file", legend, false);
    }

    /** @return the models, not a copy */
    public Model[] getModels() {
        return models;
    }

    /** @return the first model, or null when there are none */
    public Model getFirstModel() {
        return models.length == 0 ? null : models[0];
    }

    /** @return the model with an id, or null */
    public Model findModel(long modelId) {
        return DataSetUnit.findModel(models, modelId);
    }

    public String getDataSetName() {
        return description.getDataSetName();
    }

    public DataSetDescription getDataSetDescription() {
        return description;
    }

    public void setDataSetDescription(DataSetDescription description) {
        checkClosed();
        if (description == null)
            throw new IllegalArgumentException("MemoryDataSet : The description is null");
        this.description = description;
    }

    public DataSetPermissions getDataSetPermissions() {
        return permissions;
    }

    public ModelDefinition[] getModelDefinitions() {
        return Model.getDefinitions(models);
    }

    public long getObjectCount() {
        long count = 0;
        for (Model model : models)
            count += model.getObjectCount();
        return count;
    }

    public long getModelObjectCount(long modelId) {
        Model model = findModel(modelId);
        return model == null ? -1 : model.getObjectCount();
    }

    public SpatialBounds getBounds() {
        return DataSetUnit.getBounds(models);
    }

    public SpatialBounds getModelBounds(long modelId) {
        Model model = findModel(modelId);
        return model == null ? null : model.getBounds();
    }

    /** @return the whole model; the view is not used to filter */
    public ModelIterator getModel(long modelId, ViewDefinition view, boolean spatial, boolean attributes, AttributeNameList attributeNames) {
        checkClosed();
        Model model = findModel(modelId);
        return model == null ? null : new SingleModelIterator(model);
    }

    /** @return the model filtered by the restrictions; a view restriction does not filter */
    public ModelIterator getModel(long modelId, ObjectIdRestriction objectIdRestriction, SpatialRestriction spatialRestriction,
            AttributeRestriction attributeRestriction, boolean spatial, boolean attributes, AttributeNameList attributeNames) {
        checkClosed();
        Model model = findModel(modelId);
        if (model == null)
            return null;
        if (spatialRestriction instanceof ViewRestriction)
            spatialRestriction = null;
        if (objectIdRestriction == null && spatialRestriction == null && attributeRestriction == null)
            return new SingleModelIterator(model);
        return new RestrictedModel(this, new SingleModelIterator(model), objectIdRestriction, spatialRestriction, attributeRestriction);
    }

    public SpatialInformationObject[] getObjects(long modelId, AttributeRestriction attributeRestriction, ViewDefinition view) throws Exception {
        checkClosed();
        Model model = findModel(modelId);
        if (model == null)
            return new SpatialInformationObject[0];
        return attributeRestriction == null ? model.getObjects() : attributeRestriction.getModelObjects(this, model);
    }

    public SpatialInformationObject[] getObjects(long modelId, long[] objectIds, ViewDefinition view) {
        checkClosed();
        Model model = findModel(modelId);
        return model == null ? new SpatialInformationObject[0] : ObjectReference.getModelObjects(model, objectIds);
    }

    public SpatialInformationObject[] getObjects(long modelId, ObjectIdRestriction objectIdRestriction, SpatialRestriction spatialRestriction,
            AttributeRestriction attributeRestriction) throws Exception {
        checkClosed();
        Model model = findModel(modelId);
        return model == null ? new SpatialInformationObject[0] : model.filterObjects(this, objectIdRestriction, spatialRestriction, attributeRestriction);
    }

    public boolean canApplyChanges() {
        return permissions.isContentEditable() || permissions.isStructureEditable() || permissions.isDisplayEditable();
    }

    /** Applies changes to the models, description and legend held in memory. */
    public DataSetChangeList applyChanges(DataSetChangeList changes, boolean applyToRemote, StatusList status) throws Exception {
        checkClosed();
        if (!canApplyChanges())
            throw new IllegalStateException("MemoryDataSet : Dataset '" + getDataSetName() + "' is not editable");
        DataSetUnit unit = new DataSetUnit(description, models, legend);
        DataSetChangeList undo = unit.applyChanges(changes, applyToRemote, status);
        description = unit.getDataSetDescription();
        models = unit.getModels();
        legend = unit.getLegend();
        return undo;
    }

    public boolean canSetContent() {
        return permissions.isStructureEditable();
    }

    /** Replaces, or with append adds to, the models by those read from another dataset. */
    public void setContent(DataSet dataSet, boolean append, StatusList status) throws Exception {
        checkClosed();
        if (!canSetContent())
            throw new IllegalStateException("MemoryDataSet : Dataset '" + getDataSetName() + "' is not editable");
        Model[] read = ModelMerger.createModels(dataSet);
        if (!append) {
            models = read;
            return;
        }
        Model[] all = new Model[models.length + read.length];
        System.arraycopy(models, 0, all, 0, models.length);
        System.arraycopy(read, 0, all, models.length, read.length);
        models = all;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setLegend(Legend legend) {
        this.legend = legend;
    }

    public String getResourceName() {
        return resourceName == null ? getDataSetName() : resourceName;
    }

    public Properties getResourceInfo() {
        return resourceInfo;
    }

    public ResourceDescriptor getResourceDescriptor() {
        return resourceDescriptor;
    }

    public AttributeTableManager getAttributeTableManager() {
        return LocalAttributeTableManager.getInstance();
    }

    public void close() {
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }
}
