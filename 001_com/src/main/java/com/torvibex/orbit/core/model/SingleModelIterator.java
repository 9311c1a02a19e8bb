package com.torvibex.orbit.core.model;

import com.torvibex.orbit.core.model.definition.ModelDefinition;

/**
 * Iterates over a model held in memory, as a single block.
 */
public final class SingleModelIterator implements ModelIterator {
    private final Model model;
    private boolean read;

    /** @param model the model */
    public SingleModelIterator(Model model) {
        if (model == null)
            throw new IllegalArgumentException("SingleModelIterator : The model is null");
        this.model = model;
    }

    /** @return the model */
    public Model getModel() {
        return model;
    }

    public ModelDefinition getModelDefinition() {
        return model.getDefinition();
    }

    public int getBlockCount() {
        return 1;
    }

    /** @return the model the first time, then null */
    public Model nextBlock() {
        if (read)
            return null;
        read = true;
        return model;
    }

    public void rewind() {
        read = false;
    }

    public void close() {
        read = true;
    }
}
