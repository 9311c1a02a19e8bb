package com.torvibex.orbitx.interactive.edit.function.object;

import com.torvibex.orbitx.interactive.edit.function.EditFunctionContext;

/**
 * Merges the selected objects into one object with all their parts (see {@link AbstractMergeFunction}).
 */
public final class MergeFunction extends AbstractMergeFunction {

    /**
     * @param context the context of the function
     */
    public MergeFunction(EditFunctionContext context) {
        super(context, "Merge", "merge", "Merge", "Merge the selected objects into one object");
    }

    @Override
    protected void start() {
        runEdit(() -> merge("Merge", false));
    }
}
