package com.torvibex.orbitx.uif.annotation.function;

import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;

/**
 * Gives annotations their default size: the annotation clicked, or all annotations of the current
 * dataset.
 */
public final class AnnotationResetSizeFunction extends AnnotationFunction {

    private final ToolAction resetAllAction;

    AnnotationResetSizeFunction(AnnotationFunctionGroup group) {
        super(group, RESET_SIZE, "AnnotationResetSize", "uif.annotation.reset_size", "Reset size",
                "Give the clicked annotation its default size");
        resetAllAction = ToolActionFactory.create("AnnotationResetSizeAll", "uif.annotation.reset_size.all",
                "Reset all sizes", "Give all annotations their default size", this);
    }

    /** @return the action that gives all annotations of the current dataset their default size */
    public ToolAction getResetAllAction() {
        return resetAllAction;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        resetAllAction.setEnabled(enabled);
    }

    @Override
    public void actionPerformed(ToolAction action) {
        if (action == resetAllAction) {
            group.resetSize(group.getAllReferences());
        } else {
            super.actionPerformed(action);
        }
    }
}
