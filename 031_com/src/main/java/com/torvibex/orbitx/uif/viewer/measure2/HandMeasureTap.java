package com.torvibex.orbitx.uif.viewer.measure2;

import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.tool.mouse.HandClick;
import com.torvibex.tool.mouse.touch.FTouch;
import com.torvibex.tool.mouse.touch.FTouchEvent;

/**
 * Touch handler for measuring: a one-finger tap measures a point, as a mouse click does.
 */
final class HandMeasureTap extends HandClick {
    private MapViewer mapViewer;
    private MeasureManager measureManager;

    /**
     * Constructor
     * @param mapViewer
     * @param measureManager
     */
    HandMeasureTap(MapViewer mapViewer, MeasureManager measureManager) {
        this.mapViewer = mapViewer;
        this.measureManager = measureManager;
    }

    @Override
    public final String getName() {
        return "MeasureTap";
    }

    @Override
    public final boolean isActive() {
        return measureManager.getMeasureFunction3D().isActive();
    }

    @Override
    public final int getTouchCount() {
        return 1;
    }

    @Override
    public final boolean acceptsPress(FTouchEvent event) {
        return measureManager.acceptsMeasureClick();
    }

    @Override
    public final void surfaceClicked(FTouchEvent event) {
        if (event.getTouches().size() == 0) {
            return;
        }
        FTouch touch = event.getTouches().get(0);
        ViewerMeasurement measurement = MeasureFunction3D.createMeasurement(measureManager, mapViewer,
                touch.getX(), touch.getY(), true, true);
        measureManager.getMeasureFunction3D().addMeasurement(measurement);
    }

    /**
     * Nothing was measured on the press, so an aborted tap leaves nothing to undo; the overlay is
     * repainted to drop any feedback of the press.
     */
    @Override
    public final void abort() {
        mapViewer.getViewComponent().getComponent().repaint();
    }
}
