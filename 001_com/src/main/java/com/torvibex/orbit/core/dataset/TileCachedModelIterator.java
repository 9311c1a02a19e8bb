package com.torvibex.orbit.core.dataset;

import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.ModelIterator;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SortedObjectList;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.identifier.IdentifierSet;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;

/**
 * An utility class to iterate objects of a cached dataset
 * using {@link com.torvibex.orbit.core.dataset.TileCachedDataSet}
 */
final class TileCachedModelIterator implements ModelIterator {

    /** The dataset name */
    private String dataSetName;

    /** The model definition */
    private ModelDefinition modelDefinition;

    /** The cells */
    private TileCachedCell[] cells;

    /** The index of the current cell */
    private int cellIndex;

    /** To filter double objects */
    private IdentifierSet seenIdentifiers;

    /** Number of duplicate objects */
    private int duplicateCount;

    /** To sync iterator */
    private Object lock;

    /**
     * Create a new iterator
     * @param dataSetName The dataset name, for information only
     * @param modelDefinition The model definition
     * @param cells The cells
     */
    TileCachedModelIterator(String dataSetName, ModelDefinition modelDefinition, TileCachedCell[] cells) {
        // Guards nextBlock and rewind, so a rewind cannot interleave with a block being read.
        // close is not guarded.
        this.lock = new Object();
        if (cells == null) {
            throw new IllegalArgumentException("TileCachedModelIterator : Cells are null");
        }

        this.dataSetName = dataSetName;
        this.modelDefinition = modelDefinition;
        this.cells = cells;

        this.seenIdentifiers = new IdentifierSet();
        this.duplicateCount = 0;

        // Sets the index to -1, so the first nextBlock returns cell 0.
        rewind();
    }

    /**
     * Get the model definition of the model handled by this iterator
     */
    @Override
    public ModelDefinition getModelDefinition() {
        return this.modelDefinition;
    }

    /**
     * Get the number blocks that can be iterated (0 if there is no model definition)
     */
    @Override
    public int getBlockCount() {
        // Without a model definition, nextBlock always returns null, so no blocks are reported.
        if (this.modelDefinition == null) {
            return 0;
        }

        return this.cells.length;
    }

    /**
     * Load the next model block of resultset.
     * If all blocks have been loaded, return null
     * @return A model block, or null
     * @throws java.lang.Exception If the block can't be retrieved
     */
    @Override
    public Model nextBlock() throws Exception {
        synchronized(this.lock) {
            if (this.modelDefinition == null) {
                return null;
            }

            // Index is advanced before use. After the last cell this keeps returning null until
            // rewind.
            if ((this.cellIndex+1) >= this.cells.length) {
                return null;
            } else {
                this.cellIndex++;
                Model ret;
                // Progress is logged only for iterations over more than 20 cells, at every 100th
                // cell.
                if (this.cells.length > 20 && (this.cellIndex%100) == 0) {
                    Message.print("TileCachedModelIterator", "Getting cell model "+this.cellIndex+" of "+this.cells.length);
                }
                // Every cell in the snapshot must already hold a model for this id, since the
                // result is dereferenced without a null check.
                ret = this.cells[this.cellIndex].a(this.modelDefinition.getId());

                int count, ii;
                ArrayList<SpatialInformationObject> al;
                SpatialInformationObject o;
                count = ret.getObjectCount();

                al = new ArrayList<SpatialInformationObject>(count);

                for (ii=0; ii<count; ii++) {
                    o = ret.getObject(ii);
                    // The same object id can come from more than one cell. The set is shared
                    // across blocks for one pass, and ids are tracked as int.
                    if (this.seenIdentifiers.add(Numbers.longToInt(o.getObjectId()))) {
                        this.duplicateCount++;
                    } else
                        al.add(o);
                }

                // A fresh model per block keeps the source bounds but holds only the filtered
                // objects.
                return new Model(
                        ret.getDefinition(), new SortedObjectList(al), ret.peekBounds());
            }
        }
    }

    /**
     * Rewind. Next call to nextBlock will load
     * the first block
     */
    @Override
    public void rewind() {
        synchronized(this.lock) {
            this.cellIndex = -1;
            // Clearing the seen ids lets a second pass return the same objects again.
            this.seenIdentifiers.clear();
            this.duplicateCount = 0;
        }
    }

    /**
     * Close iterator, reporting the number of removed duplicate objects
     */
    @Override
    public void close() {
        if (this.duplicateCount >0) {
            Message.print("TileCachedModelIterator","Removed "+this.duplicateCount+" duplicate objects");
        }
    }

}
