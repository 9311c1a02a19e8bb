package com.torvibex.orbitx.tool_pointcloud.selection;

import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.tool.mouse.MouseMove;

import java.awt.Point;
import java.awt.event.MouseEvent;

/**
 * Mouse move gesture passing the cursor location to the selection function.
 */
final class SelectMouseMove extends MouseMove {

    /** Viewer. */
    private Viewer viewer;

    /** Selection function. */
    private SelectFunction function;

    /**
     * Create the gesture.
     *
     * @param viewer   Viewer.
     * @param function Function.
     */
    SelectMouseMove(final Viewer viewer,
                    final SelectFunction function) {
        this.viewer = viewer;
        this.function = function;
    }

    @Override
    public final String getName() {
        return "SelectMouseMove";
    }

    @Override
    public final boolean isActive() {
        if (viewer.getActiveFunction() == function) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final void mouseMoved(final MouseEvent e) {
        // This only records the location for the preview. Nothing here triggers a repaint or
        // changes the clicked points.
        function.setCursor(new Point(e.getX(), e.getY()));
    }

}
