package com.torvibex.orbit.core.dataset;

import com.torvibex.orbit.core.render.RenderManager;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.display.DisplayBuffer;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.orbit.core.render.layer.Layer;
import com.torvibex.orbit.core.render.layer.LayerList;
import com.torvibex.orbit.system.dataset.operation.DataSetOperation;
import com.torvibex.orbit.system.dataset.operation.DataSetOperationResult;
import com.torvibex.tool.message.Message;

import java.util.TreeMap;

/**
 * A dataset group holding a single dataset that is already open, to hand a dataset made in
 * memory to code that works on groups (clients, renderers).
 */
public final class StandardGroup implements DataSetGroup {
    private final DataSet dataSet;

    private StandardGroup(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    /**
     * @param dataSet the dataset
     * @return a group holding only the dataset
     */
    public static StandardGroup create(DataSet dataSet) {
        if (dataSet == null)
            throw new IllegalArgumentException("StandardGroup : The dataset is null");
        return new StandardGroup(dataSet);
    }

    /** @return a location in memory named after the dataset */
    public DataSetLocation getLocation() {
        return new DataSetLocation("MEMORY", dataSet.getDataSetName(), null);
    }

    public DataSet[] listDataSets() {
        return new DataSet[] {dataSet};
    }

    /** @return the dataset when the name matches, ignoring case, else null */
    public DataSet findDataSet(String name) {
        return dataSet.getDataSetName().equalsIgnoreCase(name) ? dataSet : null;
    }

    public DataSet getDataSet(String name) {
        DataSet found = findDataSet(name);
        if (found == null)
            throw new IllegalArgumentException("StandardGroup : Dataset '" + name + "' not found");
        return found;
    }

    /** @return the dataset; it is the only one the group can open */
    public DataSet openDataSet(String name) {
        return getDataSet(name);
    }

    /** @return the dataset; its own permissions apply */
    public DataSet openDataSetWithPermissions(String name, DataSetPermissions permissions) {
        return getDataSet(name);
    }

    public void closeDataSet(String name) throws Exception {
        getDataSet(name).close();
    }

    public void closeGroup() throws Exception {
        if (!dataSet.isClosed())
            dataSet.close();
    }

    /** Runs an operation naming only the dataset of the group. */
    public DataSetOperationResult runOperation(DataSetOperation operation) throws Exception {
        String[] names = operation.getDataSetNames();
        if (names == null || names.length == 0)
            throw new IllegalArgumentException("StandardGroup : Missing dataset specification for operation '" + operation.getClass().getName() + "'");
        for (String name : names)
            getDataSet(name);
        return operation.runOperation(this);
    }

    /** Draws the layers from last to first, each on its own, logging a layer that fails. */
    public void render(String crs, ViewDefinition view, LayerList layers, ViewGraphics graphics) throws Exception {
        for (int i = layers.size() - 1; i >= 0; i--) {
            Layer layer = layers.get(i);
            try {
                LayerList one = new LayerList();
                one.add(layer);
                RenderManager.createForView(view).render(this, one, graphics);
            } catch (Exception e) {
                Message.printError("StandardGroup", e, "Error while rendering layer");
            }
        }
    }

    /** Draws the layers from last to first into a display buffer, logging a layer that fails. */
    public void renderDisplayBuffer(String crs, RenderManager renderManager, ViewDefinition view, LayerList layers,
            DisplayBuffer displayBuffer, TreeMap<String, Object> shared) throws Exception {
        for (int i = layers.size() - 1; i >= 0; i--) {
            Layer layer = layers.get(i);
            try {
                LayerList one = new LayerList();
                one.add(layer);
                renderManager.renderDisplayBuffer(this, one, displayBuffer, shared);
            } catch (Exception e) {
                Message.printError("StandardGroup", e, "Error while rendering layer");
            }
        }
    }

    public DataSetDescription[] listAllDescriptions() throws Exception {
        return new DataSetDescription[] {dataSet.getDataSetDescription()};
    }

    public DataSetPermissions[] listAllPermissions() throws Exception {
        return new DataSetPermissions[] {dataSet.getDataSetPermissions()};
    }
}
