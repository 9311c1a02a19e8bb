/*
 * Turns the current selection a quarter turn in one step, with no mouse interaction, about the
 * midpoint of its bounding box. start reads the selection bounds and derives the centre and the
 * angle. It then hands a rotation transform to transformSelection inside runEdit. The direction
 * given at construction picks the names, the labels and the sign of the angle.
 */
package com.torvibex.orbitx.interactive.edit.function.object;

import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbitx.interactive.edit.function.AbstractEditFunction;
import com.torvibex.orbitx.interactive.edit.function.EditFunctionContext;

import java.awt.geom.AffineTransform;

/**
 * Turns the selected objects a quarter turn about the centre of their extent: clockwise (0) or
 * counterclockwise (1).
 */
public final class RotateFixedFunction extends AbstractEditFunction {

    private final int direction;

    /**
     * @param context   the context of the function
     * @param direction 0 clockwise, 1 counterclockwise
     */
    public RotateFixedFunction(EditFunctionContext context, int direction) {
        super(context, direction == 0 ? "RotateClockwise" : "RotateCounterClockwise",
                direction == 0 ? "rotate.clockwise" : "rotate.counterclockwise",
                direction == 0 ? "Rotate clockwise" : "Rotate counterclockwise",
                direction == 0 ? "Turn the selected objects a quarter turn clockwise"
                        : "Turn the selected objects a quarter turn counterclockwise", false);
        this.direction = direction;
    }

    @Override
    protected void start() {
        SpatialBounds bounds = selectionBounds();
        // Without bounds there is nothing to turn, so the function ends without making an edit.
        if (bounds == null) {
            return;
        }
        // Only direction 0 gets -PI/2; any other value gets +PI/2.
        double angle = direction == 0 ? -Math.PI / 2 : Math.PI / 2;
        // For example, bounds from (0,0) to (10,4) give the centre (5,2).
        double cx = (bounds.getMinX() + bounds.getMaxX()) / 2, cy = (bounds.getMinY() + bounds.getMaxY()) / 2;
        runEdit(() -> transformSelection(getStartAction().getLabel(), AffineTransform.getRotateInstance(angle, cx, cy)));
    }
}
