package com.torvibex.orbit.core.dataset.transform;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.filter.ObjectFilter;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.ModelIterator;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.InsertOrderObjectList;
import com.torvibex.orbit.core.object.SpatialInformationObject;

import java.util.ArrayList;

/**
 * Iterates over the blocks of a model, keeping in each block the objects an object filter
 * accepts. Closing it closes the filtered iterator.
 */
public final class FilteredModel implements ModelIterator {
    private final DataSet dataSet;
    private final ModelIterator iterator;
    private final ObjectFilter filter;

    /**
     * @param dataSet the dataset of the model
     * @param iterator the iterator to filter
     * @param filter the filter
     */
    public FilteredModel(DataSet dataSet, ModelIterator iterator, ObjectFilter filter) {
        this.dataSet = dataSet;
        this.iterator = iterator;
        this.filter = filter;
    }

    public ModelDefinition getModelDefinition() {
        return iterator.getModelDefinition();
    }

    public int getBlockCount() {
        return iterator.getBlockCount();
    }

    /** @return the next block with the accepted objects, or null after the last block */
    public Model nextBlock() throws Exception {
        Model block = iterator.nextBlock();
        if (block == null)
            return null;
        ModelDefinition definition = block.getDefinition();
        ArrayList<SpatialInformationObject> kept = new ArrayList<SpatialInformationObject>();
        for (int i = 0; i < block.getObjectCount(); i++) {
            SpatialInformationObject object = block.getObject(i);
            if (filter.filterObject(dataSet, definition, object))
                kept.add(object);
        }
        return new Model(definition, new InsertOrderObjectList(kept), null);
    }

    public void rewind() {
        iterator.rewind();
    }

    public void close() {
        iterator.close();
    }
}
