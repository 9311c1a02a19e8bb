package com.torvibex.orbitx.tool_pointcloud.selection;

import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.tool.mouse.MouseClick;

import java.awt.event.MouseEvent;

/**
 * We support a 'sweep mode' ... a click starts the brush, the next click
 * stops it.<br>
 */
final class BrushSweepClick extends MouseClick {

    /** Managed viewer. */
    private Viewer viewer;
    /** Managed brush function. */
    private BrushFunction brushFunction;

    /**
     * Creates a new instance of the 'sweep click' for the brush.
     *
     * @param viewParent associated viewer.
     * @param funParent associated brush function.
     */
    public BrushSweepClick(Viewer viewParent, BrushFunction funParent) {
        viewer = viewParent;
        brushFunction = funParent;
    }

    @Override
    public final String getName() {
        return "BrushSweepClick";
    }

    @Override
    public final boolean isActive() {
        // This is active only while the brush function is the viewer's active function.
        if (viewer.getActiveFunction() == brushFunction) {
            return true;
        }
        return false;
    }

    @Override
    public final boolean acceptsClick(MouseEvent event) {
        // We react only in case of a click on the first (i.e. left) button
        // of the mouse
        if (event.getButton() != MouseEvent.BUTTON1) {
            // Only left-button clicks toggle the brush.
            return false;
        }
        return true;
    }

    /**
     * Each click toggles the stroke. The first click starts a new mask. The next click stops it
     * and applies the selection, passing the shift and control state.
     */
    @Override
    public final void mouseClicked(MouseEvent event) {
        // Change brush sweep mode
        if (brushFunction.isBrushing() == false) {
            // Start selection process
            brushFunction.startBrush();
        } else {
            // Stop selection process
            brushFunction.stopBrush(event.isShiftDown(),
                event.isControlDown());
        }
    }

}
