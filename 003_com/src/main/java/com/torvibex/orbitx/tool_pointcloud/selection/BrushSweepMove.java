package com.torvibex.orbitx.tool_pointcloud.selection;

import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.functions.HideViewCursorGesture;
import com.torvibex.tool.mouse.MouseMove;

import java.awt.Point;
import java.awt.event.MouseEvent;

/**
 * We support a 'sweep mode' for brush.<br>
 */
final class BrushSweepMove extends MouseMove implements HideViewCursorGesture {

    /** Managed viewer. */
    private Viewer viewer;
    /** Managed brush function. */
    private BrushFunction brushFunction;

    /**
     * Creates a new instance of the 'sweep move' for the brush.
     *
     * @param viewParent associated viewer
     * @param funParent associated brush function
     */
    public BrushSweepMove(Viewer viewParent, BrushFunction funParent) {
        viewer = viewParent;
        brushFunction = funParent;
    }

    @Override
    public final String getName() {
        return "BrushSweepMove";
    }

    @Override
    public final boolean isActive() {
        if (viewer.getActiveFunction() == brushFunction) {
            return true;
        }
        return false;
    }

    @Override
    public final void mouseMoved(MouseEvent event) {
        // Check if brush is active
        if (brushFunction.isBrushing() == false) {
            // Moves are ignored until a click starts a stroke. After that, every move paints, so
            // no button needs to be held.
            return;
        }

        // Add to mask
        brushFunction.drawBrush(new Point(event.getX(), event.getY()));
    }

    @Override
    public final boolean isViewCursorVisible() {
        // Reports the view cursor as hidden while this gesture is used; the overlay draws the
        // brush outline instead.
        return false;
    }

}
