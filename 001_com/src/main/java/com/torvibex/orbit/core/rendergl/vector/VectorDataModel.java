/*
 * Holds the loaded vector data for one model of a dataset, either as a single block read in one go
 * or as a map of named blocks filled from outside. Callers ask getBlocksForView which loaded
 * blocks cover a view and whether more still need loading. They read missing blocks with
 * readBlockData, store them with setBlockData, and drop stale ones with purgeBlockData. Models
 * that are read pass through the dataset's transformModel before use.
 */
package com.torvibex.orbit.core.rendergl.vector;

import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendSetup;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.ModelMerger;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.Properties;
import java.util.TreeMap;

/**
 *  Wrapper around a dataset, a model definition, the legend and loaded blocks of vector data.
 *
 */
public final class VectorDataModel {

    private VectorDataSet dataSet;
    private ModelDefinition modelDefinition;
    private boolean hasModelBlocks;
    private VectorBlock allData;
    /**
     * Loaded blocks by name; a missing name means the block is not loaded yet, and entries are
     * added only through setBlockData.
     */
    private TreeMap<String,VectorBlock> blockDataMap;

    public VectorDataModel(VectorDataSet dataSet, ModelDefinition modelDefinition) throws Exception {
        this.dataSet = dataSet;
        this.modelDefinition = modelDefinition;
        // Whether the model is split into blocks decides which path getBlocksForView takes.
        this.hasModelBlocks = this.dataSet.getDataSet().hasModelBlocks(this.modelDefinition.getId());
        this.allData = null;
        this.blockDataMap = new TreeMap<>();
    }

    public final String getLabel() {
        return this.getDataSetName() + "[" + this.modelDefinition.getId() + "]";
    }

    public final VectorDataSet getDataSet() {
        return dataSet;
    }

    public final LegendSetup getLegend() {
        Legend legend = dataSet.getLegend();
        if (legend == null) return null;
        return legend.getForModel(getModelId());
    }

    public final String getDataSetName() {
        return dataSet.getDataSet().getDataSetName();
    }

    public final ModelDefinition getModelDefinition() {
        return modelDefinition;
    }

    public final long getModelId() {
        return this.modelDefinition.getId();
    }

    public final boolean hasBlockData() {
        return this.hasModelBlocks;
    }

    public final VectorBlock getAllData() {
        return this.allData;
    }

    public final void setAllData(VectorBlock block) {
        this.allData = block;
    }

    /**
     * Reads the whole model once and marks it as unblocked, so getBlocksForView afterwards returns
     * only allData. A second call returns at once while allData is set.
     */
    public final VectorDataModel readAllData() throws Exception {
        if (this.allData != null) {
            return this;
        }
        this.hasModelBlocks = false; // No blocks anymore!
        // Try to read all data at once
        Message.print("VectorDataModel", "Reading model " + getModelId() + " of dataset '" + getDataSetName() + "'");
        Model model = ModelMerger.createModel(this.dataSet.getDataSet(), modelDefinition.getId());
        VectorBlock block = new VectorBlock(null, null, 0.0);
        block.dataCRS = dataSet.getObjectCRS();
        block.data = dataSet.transformModel(model);
        // Loading is cleared because the data is complete once this method returns.
        block.loading = false;
        this.allData = block;
        Message.print("VectorDataModel", "Read " + this.allData.data.getObjectCount() + " objects");

        return this;
    }

    /**
     * Wraps one model in an in-memory dataset with editing disabled. A copy of the description has
     * its CRS set to the object CRS, which is the CRS readAllData records for transformed models.
     */
    public final MemoryDataSet asDataSet(Model modelRead) throws Exception {
        DataSetDescription dsd = dataSet.getDataSet().getDataSetDescription().copy();
        dsd.setCRS(dataSet.getObjectCRS());
        Properties modelProperties = new Properties();
        MemoryDataSet mds = new MemoryDataSet(
                dsd,
                DataSetPermissions.NO_EDITING,
                new Model[]{modelRead},
                dataSet.getLegend(),
                dataSet.getResourceName(),
                modelProperties,
                dataSet.getResourceDescriptor()
        );
        return mds;
    }

    public final VectorBlock getBlockData(String blockName) {
        return blockDataMap.get(blockName);
    }

    public final void setBlockData(String blockName, VectorBlock blockData) {
        blockDataMap.put(blockName, blockData);
    }

    public final TreeMap<String,VectorBlock> getBlockDataMap() {
        return blockDataMap;
    }

    public final int getBlockCount() {
        return blockDataMap.size();
    }

    /**
     * Reads one block from the dataset and transforms it, but does not store it; callers store the
     * result with setBlockData.
     */
    public final Model readBlockData(String blockName) throws Exception {
        Model modelRead = dataSet.getDataSet().getModelBlock(this.modelDefinition.getId(), blockName);
        modelRead = dataSet.transformModel(modelRead);
        return modelRead;
    }

    /**
     * Adds the loaded blocks that the view needs to the list. Returns true while any are still
     * missing, signalling that loading must continue.
     */
    public final boolean getBlocksForView(ViewDefinition viewDefinition,
                                          ArrayList<VectorBlock> blocks,
                                          CRSSpatialBounds screenAreaAs3D) throws Exception {
        // Check if we only can read all data at once
        if (!this.hasModelBlocks) {
            // Model that we read without blocks
            if (this.allData != null) {
                blocks.add(this.allData);
            }
            // For an unblocked model, true means allData has not been read yet and nothing was
            // added.
            if (this.allData != null) {
                // We have loaded all data
                return false;
            }
            else {
                // We have not attempted to load all data so there will be a callback later
                return true;
            }
        }

        boolean isLoading = false;

        // Example: if the view needs a, b and c and only a and c are in the map, then a and c are
        // added and the method returns true.
        ArrayList<String> requiredBlocks = dataSet.getDataSet().listModelBlocks(this.modelDefinition.getId(), viewDefinition, screenAreaAs3D);

        for (String requiredBlockName : requiredBlocks) {
            VectorBlock block = blockDataMap.get(requiredBlockName);
            if (block == null) {
                isLoading = true;
            }
            else {
                // Add the block data
                blocks.add(block);
            }
        }

        return isLoading;
    }

    /**
     * Removes blocks last accessed before the given time and returns how many were removed. For
     * example, with a cutoff of 100, blocks accessed at 90 and 120 leave one entry and the method
     * returns 1.
     */
    public final int purgeBlockData(double purgeBeforeAccessTime) {
        ArrayList<String> purgeBlocks = new ArrayList<>();
        for (String blockName : this.blockDataMap.keySet()) {
            VectorBlock blockData = this.blockDataMap.get(blockName);
            if (blockData != null &&
                    blockData.accessTime < purgeBeforeAccessTime) {
                // Block data has expired
                purgeBlocks.add(blockName);
            }
        }

        // Names are gathered first and removed afterwards, because removing from the map while
        // iterating its key set would throw ConcurrentModificationException.
        for (String name : purgeBlocks) {
            this.blockDataMap.remove(name);
        }

        return purgeBlocks.size();
    }

    /**
     * Drops the all-data block and every named block but leaves hasModelBlocks unchanged, so a
     * model already read whole stays on the unblocked path.
     */
    public final void invalidateAllData() {
        this.allData = null;
        this.blockDataMap.clear();
    }
}
