package com.torvibex.orbitx.interactive.edit.function.object;

import com.torvibex.orbitx.interactive.edit.function.AbstractEditFunction;
import com.torvibex.orbitx.interactive.edit.function.EditFunctionContext;

import java.awt.geom.AffineTransform;

/**
 * Moves the selected objects by the object distance to the left (0), right (1), down (2) or up (3).
 */
public final class NudgeFunction extends AbstractEditFunction {

    private static final String[] NAMES = {"NudgeLeft", "NudgeRight", "NudgeDown", "NudgeUp"};
    private static final String[] IDS = {"nudge.left", "nudge.right", "nudge.down", "nudge.up"};
    private static final String[] LABELS = {"Nudge left", "Nudge right", "Nudge down", "Nudge up"};

    private final int direction;

    /**
     * @param context   the context of the function
     * @param direction 0 left, 1 right, 2 down, 3 up
     */
    public NudgeFunction(EditFunctionContext context, int direction) {
        super(context, NAMES[direction], IDS[direction], LABELS[direction], LABELS[direction] + " by the object distance", false);
        this.direction = direction;
    }

    @Override
    protected void start() {
        double d = context.getDistanceObject();
        double dx = direction == 0 ? -d : direction == 1 ? d : 0;
        double dy = direction == 2 ? -d : direction == 3 ? d : 0;
        runEdit(() -> transformSelection(getStartAction().getLabel(), AffineTransform.getTranslateInstance(dx, dy)));
    }
}
