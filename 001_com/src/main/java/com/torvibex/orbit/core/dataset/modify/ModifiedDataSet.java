/*
 * Filters a dataset's objects through a ModificationList: model iterators are wrapped so that each
 * block is replaced by its kept objects, and object arrays are filtered after the wrapped dataset
 * returns them. Definitions, legend, changes and other calls pass straight through WrapperDataSet.
 * Counts and bounds are not forwarded but recomputed by streaming every block of this class's
 * getModelContent, so each such call reads the whole model, and getObjectCount and getBounds do it
 * for every model in turn.
 */
package com.torvibex.orbit.core.dataset.modify;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.StreamDataSet;
import com.torvibex.orbit.core.dataset.WrapperDataSet;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.ModelIterator;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.ObjectIdRestriction;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeNameList;
import com.torvibex.orbit.core.object.attribute.AttributeRestriction;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.restriction.SpatialRestriction;
import com.torvibex.orbit.core.render.ViewDefinition;

/**
 * A dataset seen through modifications: reading its models gives the objects the modifications
 * keep; counts and bounds are those of the kept objects.
 */
public final class ModifiedDataSet extends WrapperDataSet implements StreamDataSet {
    private final DataSet dataSet;
    /**
     * The same list object is shared by every iterator this dataset hands out, so a modification
     * added to it later changes what already open iterators return from their next block.
     */
    private final ModificationList modifications;

    /**
     * @param dataSet the dataset to modify
     * @param modifications the modifications
     */
    public ModifiedDataSet(DataSet dataSet, ModificationList modifications) {
        if (dataSet == null)
            throw new IllegalArgumentException("ModifiedDataSet : The dataset is null");
        this.dataSet = dataSet;
        this.modifications = modifications;
    }

    protected DataSet getWrappedDataSet() {
        return dataSet;
    }

    private ModelIterator modify(ModelIterator iterator) {
        // A null iterator stays null, so callers such as getModelObjectCount and getModelBounds
        // can still treat it as an unknown model.
        return iterator == null ? null : new ModifiedIterator(iterator, modifications);
    }

    @Override
    public ModelIterator getModel(long modelId, ViewDefinition view, boolean spatial, boolean attributes, AttributeNameList attributeNames) throws Exception {
        // The filter runs on what the wrapped dataset returns for this view, so an object must
        // pass both the view and every modification.
        return modify(super.getModel(modelId, view, spatial, attributes, attributeNames));
    }

    @Override
    public ModelIterator getModel(long modelId, ObjectIdRestriction objectIdRestriction, SpatialRestriction spatialRestriction,
            AttributeRestriction attributeRestriction, boolean spatial, boolean attributes, AttributeNameList attributeNames) throws Exception {
        return modify(super.getModel(modelId, objectIdRestriction, spatialRestriction, attributeRestriction, spatial, attributes, attributeNames));
    }

    @Override
    public ModelIterator getModelContent(long modelId) throws Exception {
        return modify(super.getModelContent(modelId));
    }

    @Override
    public SpatialInformationObject[] getObjects(long modelId, AttributeRestriction attributeRestriction, ViewDefinition view) throws Exception {
        return modifications.apply(super.getObjects(modelId, attributeRestriction, view));
    }

    @Override
    public SpatialInformationObject[] getObjects(long modelId, long[] objectIds, ViewDefinition view) throws Exception {
        // The result is a new, possibly shorter array: asking for five ids of which two fail the
        // modifications returns three objects.
        return modifications.apply(super.getObjects(modelId, objectIds, view));
    }

    @Override
    public SpatialInformationObject[] getObjects(long modelId, ObjectIdRestriction objectIdRestriction, SpatialRestriction spatialRestriction,
            AttributeRestriction attributeRestriction) throws Exception {
        return modifications.apply(super.getObjects(modelId, objectIdRestriction, spatialRestriction, attributeRestriction));
    }

    /** @return the number of kept objects of a model, -1 for an unknown id */
    @Override
    public long getModelObjectCount(long modelId) throws Exception {
        // Reads through this class's getModelContent, so the blocks are already filtered; the
        // wrapped dataset's own count would include dropped objects. Example: a model of 10
        // objects of which 3 overlap the clip area counts 3.
        ModelIterator iterator = getModelContent(modelId);
        if (iterator == null)
            return -1;
        long count = 0;
        try {
            Model block;
            while ((block = iterator.nextBlock()) != null)
                count += block.getObjectCount();
        } finally {
            // Closed in finally so the wrapped iterator is released even when reading a block
            // throws.
            iterator.close();
        }
        return count;
    }

    @Override
    public long getObjectCount() throws Exception {
        long count = 0;
        for (ModelDefinition definition : getModelDefinitions())
            count += Math.max(0, getModelObjectCount(definition.getId()));
        return count;
    }

    /** @return the bounds of the kept objects of a model, null for an unknown id */
    @Override
    public SpatialBounds getModelBounds(long modelId) throws Exception {
        ModelIterator iterator = getModelContent(modelId);
        if (iterator == null)
            return null;
        // Grows by each filtered block's bounds; when every object is dropped, this bounds object
        // is returned as constructed rather than null.
        SpatialBounds bounds = new SpatialBounds();
        try {
            Model block;
            while ((block = iterator.nextBlock()) != null)
                bounds.add(block.getBounds());
        } finally {
            iterator.close();
        }
        return bounds;
    }

    @Override
    public SpatialBounds getBounds() throws Exception {
        SpatialBounds bounds = new SpatialBounds();
        // Each call here streams the model's content again, so this is a full pass over every
        // model of the dataset.
        for (ModelDefinition definition : getModelDefinitions())
            bounds.add(getModelBounds(definition.getId()));
        return bounds;
    }

    /**
     * Applies the modifications to each block of an iterator.
     */
    private static final class ModifiedIterator implements ModelIterator {
        private final ModelIterator iterator;
        private final ModificationList modifications;

        ModifiedIterator(ModelIterator iterator, ModificationList modifications) {
            this.iterator = iterator;
            this.modifications = modifications;
        }

        public ModelDefinition getModelDefinition() {
            return iterator.getModelDefinition();
        }

        public int getBlockCount() {
            // Blocks are emptied, never dropped, so the wrapped count stays correct even when no
            // object in a block is kept.
            return iterator.getBlockCount();
        }

        /**
         * One block is filtered at a time, so the whole model is never held at once; an emptied
         * block is still returned, and only null marks the end.
         */
        public Model nextBlock() throws Exception {
            Model block = iterator.nextBlock();
            return block == null ? null : modifications.apply(block);
        }

        public void rewind() {
            iterator.rewind();
        }

        public void close() {
            iterator.close();
        }
    }
}
