package com.torvibex.orbitx.tool_pointcloud.selection;

import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.tool.mouse.MouseClick;

import java.awt.Point;
import java.awt.event.MouseEvent;

/**
 * Mouse click gesture adding selection points to the selection function.
 *
 * A double click, or enough points for the rectangle and circle modes,
 * commits the selection.
 */
final class SelectMouseClick extends MouseClick {

    /** Viewer. */
    private Viewer viewer;

    /** Selection function. */
    private SelectFunction function;

    /** Whether the gesture has been armed. */
    private boolean armed;

    /**
     * Create the gesture.
     *
     * @param viewer   Viewer.
     * @param function Function.
     */
    SelectMouseClick(final Viewer viewer,
                     final SelectFunction function) {
        this.viewer = viewer;
        this.function = function;
    }

    /**
     * Arm the gesture.
     */
    final void arm() {
        armed = true;
    }

    @Override
    public final String getName() {
        return "SelectMouseClick";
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
    public final boolean acceptsClick(final MouseEvent e) {

        // Active?
        if (viewer.getActiveFunction() != function) {
            return false;
        }

        // Button.
        if (e.getButton() == MouseEvent.BUTTON1) {
            return true;
        } else {
            return false;
        }

    }

    @Override
    public final void mouseClicked(final MouseEvent e) {

        // Double click: commit the selection.
        if (e.getClickCount() == 2) {
            function.commitSelection(e.isShiftDown(), e.isControlDown());
            // Repaint so the overlay drops the committed drawing.
            viewer.getViewComponent().render(false);
            return;
        }

        // Number of points needed by the selection mode to select something.
        int need = 0;
        if (function.getMode() == 1) {
            need = 2;
        }                     // Rectangle.
        if (function.getMode() == 3) {
            need = 2;
        }                     // Circle.

        // Add the point.
        function.getPoints().add(new Point(e.getX(), e.getY()));

        // Need more?
        if (need > 0 && function.getPoints().size() >= need) {

            // Do selection.
            function.commitSelection(e.isShiftDown(), e.isControlDown());
            viewer.getViewComponent().render(false);

        }

    }

}
