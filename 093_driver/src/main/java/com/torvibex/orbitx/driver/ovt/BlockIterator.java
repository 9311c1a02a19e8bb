package com.torvibex.orbitx.driver.ovt;

import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.ModelIterator;
import com.torvibex.orbit.core.model.definition.ModelDefinition;

/**
 * Iterates over chosen blocks of a model of an OVT file, one model a block.
 */
final class BlockIterator implements ModelIterator {

    private final BlockReader reader;
    private final BlockDefinition[] blocks;
    private final ModelDefinition model;
    private int next;
    private boolean closed;

    /**
     * @param reader Reader of the blocks
     * @param blocks The blocks, in reading order
     * @param model Definition of the model
     */
    BlockIterator(BlockReader reader, BlockDefinition[] blocks, ModelDefinition model) {
        this.reader = reader;
        this.blocks = blocks;
        this.model = model;
    }

    @Override
    public ModelDefinition getModelDefinition() {
        return model;
    }

    @Override
    public int getBlockCount() {
        return blocks.length;
    }

    @Override
    public Model nextBlock() throws Exception {
        if (closed)
            throw new IllegalStateException("BlockIterator : The iterator of model " + model.getId() + " is closed");
        if (next >= blocks.length)
            return null;
        return reader.read(blocks[next++]);
    }

    @Override
    public void rewind() {
        next = 0;
    }

    @Override
    public void close() {
        closed = true;
    }
}
