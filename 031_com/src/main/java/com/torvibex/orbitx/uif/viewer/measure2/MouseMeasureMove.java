package com.torvibex.orbitx.uif.viewer.measure2;

import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.tool.mouse.MouseMove;

import java.awt.event.MouseEvent;

/**
 * Mouse handler for measuring: it keeps the mouse position of the measure overlay current, so that
 * the line to the mouse follows it, and clears it when the mouse leaves the viewer.
 */
final class MouseMeasureMove extends MouseMove {
    private MapViewer mapViewer;
    private MeasureManager measureManager;
    private MeasureFunction3D measureFunction3D;

    /**
     * Constructor
     * @param mapViewer
     * @param measureManager
     * @param measureFunction3D
     */
    MouseMeasureMove(MapViewer mapViewer, MeasureManager measureManager, MeasureFunction3D measureFunction3D) {
        this.mapViewer = mapViewer;
        this.measureManager = measureManager;
        this.measureFunction3D = measureFunction3D;
    }

    @Override
    public final String getName() {
        return "MeasureMove";
    }

    /**
     * Active while the 3D measure function is the active function.
     */
    @Override
    public final boolean isActive() {
        return measureFunction3D.isActive();
    }

    @Override
    public final void mouseMoved(MouseEvent e) {
        measureManager.getMeasureOverlay().updateMousePosition(mapViewer.getViewComponent(), e);
        // A measurement under the mouse can be selected by the next click.
        measureManager.tryToSelect(mapViewer, e.getPoint());
        measureManager.getMeasureState().setMeasureSelectMode(measureManager.hasSelection());
        // The overlay is a dynamic one, drawn again on every repaint.
        mapViewer.getViewComponent().getComponent().repaint();
    }

    @Override
    public final void mouseExited(MouseEvent e) {
        measureManager.getMeasureOverlay().clearMouse(mapViewer.getViewComponent());
        measureManager.clearSelection();
        measureManager.getMeasureState().setMeasureSelectMode(false);
        mapViewer.getViewComponent().getComponent().repaint();
    }
}
