package com.torvibex.orbitx.uif.viewer.measure2;

import com.torvibex.orbitx.uif.viewer.ViewerComponent;

import java.awt.event.MouseEvent;

/**
 * Replacement of a point of the measurement by dragging it in a 3D viewer: a press on a point
 * starts the replacement, each drag moves the point and the release ends it.
 */
public class MeasureReplaceOverlay {

    private final MeasureManager measureManager;

    /**
     * @param measureManager The measure manager
     */
    public MeasureReplaceOverlay(MeasureManager measureManager) {
        this.measureManager = measureManager;
    }

    /**
     * Start replacing when the press is on a point that can be replaced.
     *
     * @return true when the press starts a replacement
     */
    public boolean viewerMousePressed(ViewerComponent component, MouseEvent event) {
        if (!measureManager.canReplaceMeasureHandle(component, event)) {
            return false;
        }
        measureManager.getMeasureState().setMeasureReplaceMode(true);
        measureManager.getMeasureState().setBusyMeasureReplaceMode(true);
        return true;
    }

    /**
     * Move the point being replaced to the mouse.
     */
    public void viewerMouseDragged(ViewerComponent component, MouseEvent event) {
        if (!measureManager.getMeasureState().getBusyMeasureReplaceMode()) {
            return;
        }
        measureManager.replaceMeasureHandle(component, event);
        measureManager.refreshDisplay();
        measureManager.repaintAllViewers(false, false);
    }

    /**
     * End the replacement and tell the listeners.
     */
    public void viewerMouseReleased(ViewerComponent component, MouseEvent event) {
        if (!measureManager.getMeasureState().getBusyMeasureReplaceMode()) {
            return;
        }
        measureManager.getMeasureState().setBusyMeasureReplaceMode(false);
        measureManager.getMeasureState().setMeasureReplaceMode(false);
        measureManager.fireReplaceMeasure();
        measureManager.fireMeasureObject();
        measureManager.refreshDisplay();
        measureManager.repaintAllViewers(false, false);
    }
}
