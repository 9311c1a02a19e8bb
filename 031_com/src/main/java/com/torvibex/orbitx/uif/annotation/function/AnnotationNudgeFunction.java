/*
 * Provides four tool actions that move the selected annotations by a fixed screen-pixel step. Each
 * action is created with this object as its listener. actionPerformed therefore receives all four,
 * finds which one fired by identity, and passes a pixel offset to the group's nudgeSelection.
 * setEnabled switches the four actions together.
 */
package com.torvibex.orbitx.uif.annotation.function;

import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;

/**
 * Moves the selected annotations a few pixels to the left, right, up or down.
 */
public final class AnnotationNudgeFunction implements ToolAction.Listener {

    /* Distance of one nudge, in screen pixels. */
    private static final int STEP = 5;

    /**
     * Receives every nudge as a pixel offset through nudgeSelection.
     */
    private final AnnotationFunctionGroup group;
    private final ToolAction nudgeLeft;
    private final ToolAction nudgeRight;
    private final ToolAction nudgeUp;
    private final ToolAction nudgeDown;

    AnnotationNudgeFunction(AnnotationFunctionGroup group) {
        this.group = group;
        // Each action gets this object as listener, so every trigger reaches actionPerformed
        // below.
        nudgeLeft = ToolActionFactory.create("AnnotationNudgeLeft", "uif.annotation.nudge.left", "Nudge left",
                "Move the selected annotations to the left", this);
        nudgeRight = ToolActionFactory.create("AnnotationNudgeRight", "uif.annotation.nudge.right", "Nudge right",
                "Move the selected annotations to the right", this);
        nudgeUp = ToolActionFactory.create("AnnotationNudgeUp", "uif.annotation.nudge.up", "Nudge up",
                "Move the selected annotations up", this);
        nudgeDown = ToolActionFactory.create("AnnotationNudgeDown", "uif.annotation.nudge.down", "Nudge down",
                "Move the selected annotations down", this);
    }

    /**
     * The four getters expose the actions so the group can place them in menus or toolbars.
     */
    public ToolAction getNudgeLeft() {
        return nudgeLeft;
    }

    public ToolAction getNudgeRight() {
        return nudgeRight;
    }

    public ToolAction getNudgeUp() {
        return nudgeUp;
    }

    public ToolAction getNudgeDown() {
        return nudgeDown;
    }

    /* Enable or disable the four actions. */
    void setEnabled(boolean enabled) {
        // All four are switched together, so none is enabled while another is disabled.
        nudgeLeft.setEnabled(enabled);
        nudgeRight.setEnabled(enabled);
        nudgeUp.setEnabled(enabled);
        nudgeDown.setEnabled(enabled);
    }

    @Override
    public void actionPerformed(ToolAction action) {
        // Screen y grows downwards, so up is a negative pixel step.
        if (action == nudgeLeft) {
            // Actions are compared by identity. An action that is not one of the four falls
            // through every branch and does nothing.
            group.nudgeSelection(-STEP, 0);
        } else if (action == nudgeRight) {
            group.nudgeSelection(STEP, 0);
        } else if (action == nudgeUp) {
            group.nudgeSelection(0, -STEP);
        } else if (action == nudgeDown) {
            group.nudgeSelection(0, STEP);
        }
    }
}
