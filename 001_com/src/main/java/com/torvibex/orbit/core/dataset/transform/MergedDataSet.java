/*
 * Presents several source datasets as one read-only dataset. Each MergedModel pairs a merged
 * definition with parallel arrays of source datasets and source model ids: the first constructor
 * builds them by grouping the sources' models by id, the second takes them ready-made and derives
 * the source list from them. A read for a model looks up its MergedModel, calls the same method on
 * each source pair in order and combines the answers: counts are summed, bounds joined, object
 * arrays appended, and iterators chained by MergedIterator, which drains one source iterator
 * before moving on. Writes are refused except for the description and legend, and close only marks
 * this object, leaving the sources open.
 */
package com.torvibex.orbit.core.dataset.transform;

import com.torvibex.orbit.core.dataset.AbstractDataSet;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.legend.Legend;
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
import com.torvibex.orbit.core.table.AttributeTableManager;
import com.torvibex.orbit.core.table.LocalAttributeTableManager;
import com.torvibex.orbit.system.dataset.descriptor.ResourceDescriptor;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChangeList;
import com.torvibex.tool.memory.MemoryUse;
import com.torvibex.tool.memory.MemoryUser;
import com.torvibex.tool.status.StatusList;

import java.util.ArrayList;
import java.util.Properties;

/**
 * A read-only dataset showing several datasets as one: the models with the same id in the
 * sources form one merged model (or the merged models are given), whose objects are those of the
 * sources in turn. Closing it does not close the sources.
 */
public class MergedDataSet extends AbstractDataSet implements MemoryUser {
    /**
     * Not final: setDataSetDescription replaces it, and getDataSetName and getResourceName read
     * the name from it.
     */
    private DataSetDescription description;
    private final DataSetPermissions permissions;
    private final DataSet[] sources;
    /**
     * Order of insertion is the order getModelDefinitions, getObjectCount and getBounds follow.
     * The first constructor looks an id up before adding, so each id appears once there; the
     * second adds the given models as they come.
     */
    private final ArrayList<MergedModel> mergedModels = new ArrayList<MergedModel>();
    /**
     * Null means getLegend falls back to the first source's legend, looked up on each call.
     */
    private Legend legend;
    /**
     * Written only by close() and never reset; the sources' own closed state is separate.
     */
    private boolean closed;

    /**
     * @param description the description of the merged dataset
     * @param permissions its permissions; only the legend can be changed
     * @param sources the source datasets
     * @throws Exception when the model definitions of a source cannot be read
     */
    public MergedDataSet(DataSetDescription description, DataSetPermissions permissions, DataSet[] sources) throws Exception {
        this.description = description;
        this.permissions = permissions;
        // Cloned so that later changes to the caller's array do not alter the sources; the loop
        // below reads the caller's array, which still has the same contents at this point.
        this.sources = sources.clone();
        for (DataSet source : sources) {
            for (ModelDefinition definition : source.getModelDefinitions()) {
                // The first definition seen for an id becomes the merged definition, and later
                // sources with that id only add themselves as sources. Example: source A with
                // models 1 and 2 and source B with models 2 and 3 give merged model 1 over A, 2
                // over A then B, and 3 over B.
                MergedModel merged = getMergedModel(definition.getId());
                if (merged == null)
                    mergedModels.add(merged = new MergedModel(definition));
                // Each source is registered under its own model id, which in this constructor is
                // the same as the merged id.
                merged.addSource(source, definition.getId());
            }
        }
    }

    /**
     * @param description the description of the merged dataset
     * @param permissions its permissions; only the legend can be changed
     * @param models the merged models, each over its own source models
     * @param legend the legend, or null for that of the first source
     */
    public MergedDataSet(DataSetDescription description, DataSetPermissions permissions, MergedModel[] models, Legend legend) {
        this.description = description;
        this.permissions = permissions;
        this.legend = legend;
        // The sources are the datasets of the models, each once, in model order.
        ArrayList<DataSet> dataSets = new ArrayList<DataSet>();
        for (MergedModel model : models) {
            mergedModels.add(model);
            for (DataSet source : model.getSourceDataSets())
                if (!dataSets.contains(source))
                    dataSets.add(source);
        }
        this.sources = dataSets.toArray(new DataSet[0]);
    }

    /** @return the merged models */
    public MergedModel[] getMergedModels() {
        // A new array each call, so the caller cannot add or remove merged models through it.
        return mergedModels.toArray(new MergedModel[0]);
    }

    /** @return the merged model with an id, or null */
    public MergedModel getMergedModel(long modelId) {
        // Linear search in insertion order; if the given models repeat an id, the first match
        // wins.
        for (MergedModel model : mergedModels)
            if (model.getModelId() == modelId)
                return model;
        return null;
    }

    /** Adds the memory used by the sources that report it. */
    public void addMemoryUse(MemoryUse use) {
        // Each source that reports memory is handed what use.add returns for its name, so its use
        // is recorded under that name; other sources add nothing.
        for (DataSet source : sources)
            if (source instanceof MemoryUser)
                ((MemoryUser)source).addMemoryUse(use.add(source.getDataSetName()));
    }

    /* The merged model with an id, null for an unknown id, after checking that the dataset is open. */
    private MergedModel merged(long modelId) {
        // The closed check runs before the lookup, so it applies to unknown ids as well.
        checkClosed();
        return getMergedModel(modelId);
    }

    public String getDataSetName() {
        return description.getDataSetName();
    }

    public DataSetDescription getDataSetDescription() {
        return description;
    }

    public void setDataSetDescription(DataSetDescription description) {
        this.description = description;
    }

    public DataSetPermissions getDataSetPermissions() {
        return permissions;
    }

    public ModelDefinition[] getModelDefinitions() {
        // Built from mergedModels without the closed check, so definitions stay readable after
        // close.
        ModelDefinition[] definitions = new ModelDefinition[mergedModels.size()];
        for (int i = 0; i < definitions.length; i++)
            definitions[i] = mergedModels.get(i).getModelDefinition();
        return definitions;
    }

    public long getObjectCount() throws Exception {
        long count = 0;
        // Every id here comes from mergedModels, so getModelObjectCount never returns -1 inside
        // this loop unless the dataset is closed.
        for (MergedModel model : mergedModels)
            count += getModelObjectCount(model.getModelId());
        return count;
    }

    public long getModelObjectCount(long modelId) throws Exception {
        MergedModel model = merged(modelId);
        if (model == null)
            return -1;
        long count = 0;
        DataSet[] dataSets = model.getSourceDataSets();
        long[] ids = model.getSourceModelIds();
        for (int i = 0; i < dataSets.length; i++)
            count += Math.max(0, dataSets[i].getModelObjectCount(ids[i]));
        return count;
    }

    public SpatialBounds getBounds() throws Exception {
        SpatialBounds bounds = new SpatialBounds();
        for (MergedModel model : mergedModels)
            bounds.add(getModelBounds(model.getModelId()));
        return bounds;
    }

    public SpatialBounds getModelBounds(long modelId) throws Exception {
        MergedModel model = merged(modelId);
        if (model == null)
            return null;
        SpatialBounds bounds = new SpatialBounds();
        DataSet[] dataSets = model.getSourceDataSets();
        long[] ids = model.getSourceModelIds();
        // Each source model's bounds are added into one SpatialBounds in source order.
        for (int i = 0; i < dataSets.length; i++)
            bounds.add(dataSets[i].getModelBounds(ids[i]));
        return bounds;
    }

    public ModelIterator getModel(long modelId, ViewDefinition view, boolean spatial, boolean attributes, AttributeNameList attributeNames) throws Exception {
        MergedModel model = merged(modelId);
        if (model == null)
            return null;
        DataSet[] dataSets = model.getSourceDataSets();
        long[] ids = model.getSourceModelIds();
        ArrayList<ModelIterator> iterators = new ArrayList<ModelIterator>();
        for (int i = 0; i < dataSets.length; i++) {
            // Each source applies the view and restrictions itself; a source returning null is
            // left out, so the chain can hold fewer iterators than the model has sources, or none.
            ModelIterator iterator = dataSets[i].getModel(ids[i], view, spatial, attributes, attributeNames);
            if (iterator != null)
                iterators.add(iterator);
        }
        // Returned even when no source gave an iterator; its first nextBlock then returns null, so
        // only an unknown merged id yields null from this method.
        return new MergedIterator(model.getModelDefinition(), iterators);
    }

    public ModelIterator getModel(long modelId, ObjectIdRestriction objectIdRestriction, SpatialRestriction spatialRestriction,
            AttributeRestriction attributeRestriction, boolean spatial, boolean attributes, AttributeNameList attributeNames) throws Exception {
        MergedModel model = merged(modelId);
        if (model == null)
            return null;
        DataSet[] dataSets = model.getSourceDataSets();
        long[] ids = model.getSourceModelIds();
        ArrayList<ModelIterator> iterators = new ArrayList<ModelIterator>();
        for (int i = 0; i < dataSets.length; i++) {
            ModelIterator iterator = dataSets[i].getModel(ids[i], objectIdRestriction, spatialRestriction, attributeRestriction, spatial,
                    attributes, attributeNames);
            if (iterator != null)
                iterators.add(iterator);
        }
        return new MergedIterator(model.getModelDefinition(), iterators);
    }

    public ModelIterator getModelContent(long modelId) throws Exception {
        MergedModel model = merged(modelId);
        if (model == null)
            return null;
        DataSet[] dataSets = model.getSourceDataSets();
        long[] ids = model.getSourceModelIds();
        ArrayList<ModelIterator> iterators = new ArrayList<ModelIterator>();
        for (int i = 0; i < dataSets.length; i++) {
            // Same chaining as getModel, over each source's full content without a view or
            // restriction.
            ModelIterator iterator = dataSets[i].getModelContent(ids[i]);
            if (iterator != null)
                iterators.add(iterator);
        }
        return new MergedIterator(model.getModelDefinition(), iterators);
    }

    public SpatialInformationObject[] getObjects(long modelId, AttributeRestriction attributeRestriction, ViewDefinition view) throws Exception {
        // Objects are appended source by source with no removal of duplicates; an unknown id gives
        // an empty array, not null.
        ArrayList<SpatialInformationObject> result = new ArrayList<SpatialInformationObject>();
        MergedModel model = merged(modelId);
        if (model != null) {
            DataSet[] dataSets = model.getSourceDataSets();
            long[] ids = model.getSourceModelIds();
            for (int i = 0; i < dataSets.length; i++)
                for (SpatialInformationObject object : dataSets[i].getObjects(ids[i], attributeRestriction, view))
                    result.add(object);
        }
        return result.toArray(new SpatialInformationObject[0]);
    }

    public SpatialInformationObject[] getObjects(long modelId, long[] objectIds, ViewDefinition view) throws Exception {
        ArrayList<SpatialInformationObject> result = new ArrayList<SpatialInformationObject>();
        MergedModel model = merged(modelId);
        if (model != null) {
            DataSet[] dataSets = model.getSourceDataSets();
            long[] ids = model.getSourceModelIds();
            for (int i = 0; i < dataSets.length; i++)
                for (SpatialInformationObject object : dataSets[i].getObjects(ids[i], objectIds, view))
                    result.add(object);
        }
        return result.toArray(new SpatialInformationObject[0]);
    }

    public SpatialInformationObject[] getObjects(long modelId, ObjectIdRestriction objectIdRestriction, SpatialRestriction spatialRestriction,
            AttributeRestriction attributeRestriction) throws Exception {
        ArrayList<SpatialInformationObject> result = new ArrayList<SpatialInformationObject>();
        MergedModel model = merged(modelId);
        if (model != null) {
            DataSet[] dataSets = model.getSourceDataSets();
            long[] ids = model.getSourceModelIds();
            for (int i = 0; i < dataSets.length; i++)
                for (SpatialInformationObject object : dataSets[i].getObjects(ids[i], objectIdRestriction, spatialRestriction, attributeRestriction))
                    result.add(object);
        }
        return result.toArray(new SpatialInformationObject[0]);
    }

    /** @return false: the merged content is read-only */
    public boolean canApplyChanges() {
        return false;
    }

    public DataSetChangeList applyChanges(DataSetChangeList changes, boolean applyToRemote, StatusList status) {
        // Throws whatever the arguments, in line with canApplyChanges returning false.
        throw new IllegalStateException("MergedDataSet : The merged dataset '" + getDataSetName() + "' cannot be changed");
    }

    /** @return false: the merged content is read-only */
    public boolean canSetContent() {
        return false;
    }

    public void setContent(DataSet dataSet, boolean append, StatusList status) {
        throw new IllegalStateException("MergedDataSet : The content of merged dataset '" + getDataSetName() + "' cannot be set");
    }

    /** @return the legend set on the merged dataset, else that of the first source */
    public Legend getLegend() throws Exception {
        // Decided on each call, so setLegend(null) goes back to following the first source's
        // legend; with no sources the result is null.
        if (legend == null && sources.length > 0)
            return sources[0].getLegend();
        return legend;
    }

    public void setLegend(Legend legend) {
        this.legend = legend;
    }

    public String getResourceName() {
        return getDataSetName();
    }

    /** @return the number and names of the source datasets */
    public Properties getResourceInfo() {
        Properties info = new Properties();
        // Keys are DataSetCount, then DataSet0, DataSet1 and so on in source order. Example: two
        // sources named roads and rivers give DataSetCount=2, DataSet0=roads, DataSet1=rivers.
        info.setProperty("DataSetCount", "" + sources.length);
        for (int i = 0; i < sources.length; i++)
            info.setProperty("DataSet" + i, sources[i].getDataSetName());
        return info;
    }

    /** @return the descriptor of the first source, or null without sources */
    public ResourceDescriptor getResourceDescriptor() throws Exception {
        // Only the first source's descriptor is used; the other sources have none here.
        return sources.length == 0 ? null : sources[0].getResourceDescriptor();
    }

    public AttributeTableManager getAttributeTableManager() {
        // The shared local manager, not the manager of any source.
        return LocalAttributeTableManager.getInstance();
    }

    /** Closes the merged dataset, not its sources. */
    public void close() {
        // Only this flag changes; the sources stay open, and MergedIterators already handed out
        // keep reading from them, since they never check it.
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Reads the blocks of several iterators in turn; closing it closes them all.
     */
    private static final class MergedIterator implements ModelIterator {
        private final ModelDefinition definition;
        private final ArrayList<ModelIterator> iterators;
        /**
         * Index of the source iterator being read; it only moves forward until rewind sets it back
         * to 0.
         */
        private int current;

        MergedIterator(ModelDefinition definition, ArrayList<ModelIterator> iterators) {
            this.definition = definition;
            this.iterators = iterators;
        }

        public ModelDefinition getModelDefinition() {
            return definition;
        }

        public int getBlockCount() {
            // Recomputed on each call as the sum of the source iterators' counts.
            int count = 0;
            for (ModelIterator iterator : iterators)
                count += iterator.getBlockCount();
            return count;
        }

        public Model nextBlock() throws Exception {
            // An exhausted iterator is skipped and never asked again; each call resumes at
            // current. Example: with iterators of 2 and 1 blocks, calls return A1, A2, B1, then
            // null, and any further call returns null since current equals the size.
            while (current < iterators.size()) {
                Model block = iterators.get(current).nextBlock();
                if (block != null)
                    return block;
                current++;
            }
            return null;
        }

        public void rewind() {
            // Every source iterator is rewound, including those not yet reached, and reading
            // restarts at the first.
            for (ModelIterator iterator : iterators)
                iterator.rewind();
            current = 0;
        }

        public void close() {
            // Every chained iterator is closed, including those never read.
            for (ModelIterator iterator : iterators)
                iterator.close();
        }
    }
}
