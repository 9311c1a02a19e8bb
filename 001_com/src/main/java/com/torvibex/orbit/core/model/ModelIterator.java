package com.torvibex.orbit.core.model;

import com.torvibex.orbit.core.model.definition.ModelDefinition;

/**
 * Reads a model block by block, for models too large to hold at once.
 */
public interface ModelIterator {
    /** @return the definition of the model */
    ModelDefinition getModelDefinition();

    /** @return the number of blocks, when known */
    int getBlockCount();

    /**
     * Reads the next block.
     * @return the block, or null after the last one
     * @throws Exception when the block cannot be read
     */
    Model nextBlock() throws Exception;

    /** Goes back to before the first block. */
    void rewind();

    /** Releases the resources of the iterator. */
    void close();
}
