/*
 * Wraps a GeoImageDataSet so that one WMTS layer can sit in a WMTSDataSetGroup as a server
 * dataset. Almost every read (name, description, models, counts, bounds, model iterators, objects,
 * legend, resource details, attribute tables) and close go straight to the wrapped image dataset,
 * so that object holds the layer's data and open state. The wrapper itself keeps only the group
 * and an optional external name. Writes to the content are refused: the two capability checks
 * return false and the matching methods throw, so callers should test canApplyChanges or
 * canSetContent before calling them.
 */
package com.torvibex.plugin.wmts.orbit;

import com.torvibex.orbit.core.dataset.AbstractDataSet;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetGroup;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.dataset.ServerDataSet;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.model.ModelIterator;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.ObjectIdRestriction;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeNameList;
import com.torvibex.orbit.core.object.attribute.AttributeRestriction;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.restriction.SpatialRestriction;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.table.AttributeTableManager;
import com.torvibex.orbit.system.dataset.descriptor.ResourceDescriptor;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChangeList;
import com.torvibex.orbitx.driver.geoimage.GeoImageDataSet;
import com.torvibex.tool.status.StatusList;

import java.util.Properties;

/**
 * A WMTS layer as a dataset of its group: a single georeferenced image whose tiles are read from
 * the server as they are drawn. The image dataset does the work; this class adds the group and
 * the external name.
 */
public final class WMTSDataSet extends AbstractDataSet implements ServerDataSet {

    /** Group this dataset belongs to. */
    private WMTSDataSetGroup group;

    /** Image dataset reading the tiles. */
    private GeoImageDataSet dataSet;

    /** Name given by the resource that opened the dataset, or null. */
    private String externalName;

    /**
     * Creates a WMTS dataset.
     *
     * @param group   group of the dataset
     * @param dataSet image dataset reading the tiles of the layer
     */
    WMTSDataSet(WMTSDataSetGroup group, GeoImageDataSet dataSet) {
        // The constructor has no access modifier, so only code in this package can create these
        // datasets; neither argument is checked, and a null image dataset fails on the first
        // delegated call.
        this.group = group;
        this.dataSet = dataSet;
    }

    /**
     * Returns the external name.
     *
     * @return the name given by the resource, or null until set
     */
    public String getExternalName() {
        // Only setExternalName assigns this field, so a dataset whose name was never set returns
        // null here.
        return externalName;
    }

    /**
     * Sets the external name, which the group also finds the dataset by.
     *
     * @param name the name given by the resource
     */
    public void setExternalName(String name) {
        // Nothing is checked, so a later call, or a call with null, replaces the earlier name.
        this.externalName = name;
    }

    @Override
    public DataSetGroup getServerDataSetGroup() throws Exception {
        // Returns the group given at construction, since the constructor is the only place that
        // sets this field.
        return group;
    }

    @Override
    public String getDataSetName() {
        return dataSet.getDataSetName();
    }

    @Override
    public DataSetDescription getDataSetDescription() throws Exception {
        return dataSet.getDataSetDescription();
    }

    @Override
    public void setDataSetDescription(DataSetDescription description) throws Exception {
        // The getter and the setter both go to the same image dataset, so the description is held
        // there and not in this wrapper.
        dataSet.setDataSetDescription(description);
    }

    /**
     * The layer is read only.
     */
    @Override
    public DataSetPermissions getDataSetPermissions() throws Exception {
        // The permissions come from the group class, not from the wrapped image dataset, so the
        // image dataset's own permissions are never asked.
        return WMTSDataSetGroup.defaultPermissions();
    }

    @Override
    public ModelDefinition[] getModelDefinitions() throws Exception {
        return dataSet.getModelDefinitions();
    }

    @Override
    public ModelDefinition getModelDefinition(long modelId) throws Exception {
        return dataSet.getModelDefinition(modelId);
    }

    @Override
    public long getObjectCount() throws Exception {
        return dataSet.getObjectCount();
    }

    @Override
    public long getModelObjectCount(long modelId) throws Exception {
        return dataSet.getModelObjectCount(modelId);
    }

    @Override
    public SpatialBounds getBounds() throws Exception {
        return dataSet.getBounds();
    }

    @Override
    public SpatialBounds getModelBounds(long modelId) throws Exception {
        return dataSet.getModelBounds(modelId);
    }

    @Override
    public ModelIterator getModel(long modelId, ViewDefinition view, boolean spatial, boolean attributes,
            AttributeNameList attributeNames) throws Exception {
        // Every argument is passed on unchanged, and no view or attribute selection is checked or
        // applied in this wrapper.
        return dataSet.getModel(modelId, view, spatial, attributes, attributeNames);
    }

    @Override
    public ModelIterator getModel(long modelId, ObjectIdRestriction objectIdRestriction, SpatialRestriction spatialRestriction,
            AttributeRestriction attributeRestriction, boolean spatial, boolean attributes, AttributeNameList attributeNames)
            throws Exception {
        // The id, spatial and attribute restrictions reach the image dataset exactly as given, and
        // this class does not filter them.
        return dataSet.getModel(modelId, objectIdRestriction, spatialRestriction, attributeRestriction, spatial, attributes,
                attributeNames);
    }

    @Override
    public SpatialInformationObject[] getObjects(long modelId, AttributeRestriction attributeRestriction, ViewDefinition view)
            throws Exception {
        return dataSet.getObjects(modelId, attributeRestriction, view);
    }

    @Override
    public SpatialInformationObject[] getObjects(long modelId, long[] objectIds, ViewDefinition view) throws Exception {
        return dataSet.getObjects(modelId, objectIds, view);
    }

    @Override
    public SpatialInformationObject[] getObjects(long modelId, ObjectIdRestriction objectIdRestriction,
            SpatialRestriction spatialRestriction, AttributeRestriction attributeRestriction) throws Exception {
        return dataSet.getObjects(modelId, objectIdRestriction, spatialRestriction, attributeRestriction);
    }

    @Override
    public boolean canApplyChanges() throws Exception {
        // Returns false to match applyChanges, which throws on every call whatever the arguments,
        // even with an empty change list.
        return false;
    }

    @Override
    public DataSetChangeList applyChanges(DataSetChangeList changes, boolean applyToRemote, StatusList status) throws Exception {
        // A RuntimeException is thrown before the changes, the remote flag or the status list are
        // used, so nothing is reported to the status list.
        throw new RuntimeException("WMTSDataSet : Cannot apply changes to the content of a WMTS dataset");
    }

    @Override
    public boolean canSetContent() throws Exception {
        // Returns false to match setContent, which rejects every call.
        return false;
    }

    @Override
    public void setContent(DataSet content, boolean append, StatusList status) throws Exception {
        // The content is never appended or replaced, whatever the append flag, and the status list
        // gets no entry.
        throw new RuntimeException("WMTSDataSet : Cannot set the content of a WMTS dataset");
    }

    @Override
    public Legend getLegend() throws Exception {
        return dataSet.getLegend();
    }

    @Override
    public void setLegend(Legend legend) throws Exception {
        dataSet.setLegend(legend);
    }

    @Override
    public String getResourceName() throws Exception {
        return dataSet.getResourceName();
    }

    @Override
    public Properties getResourceInfo() throws Exception {
        return dataSet.getResourceInfo();
    }

    @Override
    public ResourceDescriptor getResourceDescriptor() throws Exception {
        return dataSet.getResourceDescriptor();
    }

    @Override
    public AttributeTableManager getAttributeTableManager() throws Exception {
        return dataSet.getAttributeTableManager();
    }

    @Override
    public void close() throws Exception {
        // The wrapper holds no resources of its own, so closing the image dataset is enough, and
        // the group and external name stay set.
        dataSet.close();
    }

    @Override
    public boolean isClosed() {
        // Reads the image dataset's state, so closing it by any route also makes this wrapper
        // report closed.
        return dataSet.isClosed();
    }
}
