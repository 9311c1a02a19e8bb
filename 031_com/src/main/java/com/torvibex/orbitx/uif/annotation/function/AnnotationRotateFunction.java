package com.torvibex.orbitx.uif.annotation.function;

import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;

/**
 * Rotates the selected annotations: by dragging around their center, by a step to the left or
 * right, or back to no rotation.
 */
public final class AnnotationRotateFunction extends AnnotationFunction {

    /* Rotation of one step, in degrees. */
    private static final double STEP = 15.0;

    private final ToolAction clearAction;
    private final ToolAction rotateLeftAction;
    private final ToolAction rotateRightAction;

    AnnotationRotateFunction(AnnotationFunctionGroup group) {
        super(group, ROTATE, "AnnotationRotate", "uif.annotation.rotate", "Rotate",
                "Rotate the selected annotations by dragging");
        clearAction = ToolActionFactory.create("AnnotationRotateClear", "uif.annotation.rotate.clear",
                "No rotation", "Remove the rotation of the selected annotations", this);
        rotateLeftAction = ToolActionFactory.create("AnnotationRotateLeft", "uif.annotation.rotate.left",
                "Rotate left", "Rotate the selected annotations to the left", this);
        rotateRightAction = ToolActionFactory.create("AnnotationRotateRight", "uif.annotation.rotate.right",
                "Rotate right", "Rotate the selected annotations to the right", this);
    }

    /** @return the action that removes the rotation of the selected annotations */
    public ToolAction getClearAction() {
        return clearAction;
    }

    /** @return the action that rotates the selected annotations a step counter-clockwise */
    public ToolAction getRotateLeftAction() {
        return rotateLeftAction;
    }

    /** @return the action that rotates the selected annotations a step clockwise */
    public ToolAction getRotateRightAction() {
        return rotateRightAction;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        clearAction.setEnabled(enabled);
        rotateLeftAction.setEnabled(enabled);
        rotateRightAction.setEnabled(enabled);
    }

    @Override
    public void actionPerformed(ToolAction action) {
        if (action == clearAction) {
            group.clearRotation();
        } else if (action == rotateLeftAction) {
            group.rotateSelection(STEP);
            group.finishedChange();
        } else if (action == rotateRightAction) {
            group.rotateSelection(-STEP);
            group.finishedChange();
        } else {
            super.actionPerformed(action);
        }
    }
}
