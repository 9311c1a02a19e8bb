package com.torvibex.orbitx.uif.viewer.measure2;

import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewer.ViewerGroup;

import java.awt.Cursor;

/**
 * State of the measure functions shared by the 3D viewers and the 2D map: which edit mode the mouse
 * is in (replacing a point, adding a point, selecting), and the last mouse positions. The cursor of
 * the measure functions follows the mode.
 */
public class MeasureState {

    private final ViewerGroup group;
    private boolean measureReplaceMode;
    private boolean busyMeasureReplaceMode;
    private boolean measureAddPointMode;
    private boolean measureSelectMode;
    private OPoint3D mouseGamepad;
    private OPoint3D mouseMap2D;

    /**
     * @param group The viewers whose cursor follows the mode
     */
    public MeasureState(ViewerGroup group) {
        this.group = group;
    }

    /**
     * The cursor of the measure functions: a move cursor over a point that can be replaced, a hand
     * to add a point or select, a crosshair otherwise.
     */
    public Cursor getActiveCursor() {
        if (measureReplaceMode || busyMeasureReplaceMode) {
            return Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
        }
        if (measureAddPointMode || measureSelectMode) {
            return Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
        }
        return Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
    }

    /** @return true when the mouse is over a point that can be replaced */
    public boolean getMeasureReplaceMode() {
        return measureReplaceMode;
    }

    /** Set whether the mouse is over a point that can be replaced. */
    public void setMeasureReplaceMode(boolean value) {
        measureReplaceMode = value;
        updateCursors();
    }

    /** @return true while a point is being replaced (dragged) */
    public boolean getBusyMeasureReplaceMode() {
        return busyMeasureReplaceMode;
    }

    /** Set whether a point is being replaced (dragged). */
    public void setBusyMeasureReplaceMode(boolean value) {
        busyMeasureReplaceMode = value;
        updateCursors();
    }

    /** @return true when the mouse is where a point can be added */
    public boolean getMeasureAddPointMode() {
        return measureAddPointMode;
    }

    /** Set whether the mouse is where a point can be added. */
    public void setMeasureAddPointMode(boolean value) {
        measureAddPointMode = value;
        updateCursors();
    }

    /** Set whether a measurement can be selected under the mouse. */
    public void setMeasureSelectMode(boolean value) {
        measureSelectMode = value;
        updateCursors();
    }

    /** @return the world position given by a gamepad, null when the mouse is used */
    public OPoint3D getMouseGamepad() {
        return mouseGamepad;
    }

    /** Set the world position given by a gamepad; null when the mouse is used. */
    public void setMouseGamepad(OPoint3D point) {
        mouseGamepad = point;
    }

    /** @return the last mouse position on the 2D map (system coordinates), null when unknown */
    public OPoint3D getMouseMap2D() {
        return mouseMap2D;
    }

    /** Set the last mouse position on the 2D map (system coordinates), null when unknown. */
    public void setMouseMap2D(OPoint3D point) {
        mouseMap2D = point;
    }

    /**
     * Give the viewers in which the measure function is active the cursor of the current mode.
     */
    private void updateCursors() {
        if (group == null) {
            return;
        }
        Cursor cursor = getActiveCursor();
        for (MapViewer viewer : group.getViewers()) {
            if (viewer.getActiveFunction() instanceof MeasureFunction3D) {
                viewer.getViewComponent().getComponent().setCursor(cursor);
            }
        }
    }
}
