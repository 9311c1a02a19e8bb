package com.torvibex.orbitx.uif.viewer.measure2;

import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.tool.mouse.MouseClick;

import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/**
 * Mouse handler for measuring: a right click on a point of the measurement removes that point.
 * Right clicks elsewhere are left to the other gestures (such as the popup menu).
 */
final class MouseMeasureRightClick extends MouseClick {
    private MapViewer mapViewer;
    private MeasureManager measureManager;
    private MeasureFunction3D measureFunction3D;

    /**
     * Constructor
     * @param mapViewer
     * @param measureManager
     * @param measureFunction3D
     */
    MouseMeasureRightClick(MapViewer mapViewer, MeasureManager measureManager, MeasureFunction3D measureFunction3D) {
        this.mapViewer = mapViewer;
        this.measureManager = measureManager;
        this.measureFunction3D = measureFunction3D;
    }

    @Override
    public final String getName() {
        return "MeasureRightClick";
    }

    /**
     * Active while the 3D measure function is the active function.
     */
    @Override
    public final boolean isActive() {
        return measureFunction3D.isActive();
    }

    /**
     * Only a right click above a point that can be removed is taken.
     */
    @Override
    public final boolean acceptsClick(MouseEvent event) {
        if (!SwingUtilities.isRightMouseButton(event)) {
            return false;
        }
        return measureManager.canRemoveMeasureHandle(mapViewer.getViewComponent(), event);
    }

    @Override
    public final void mouseClicked(MouseEvent event) {
        ViewerComponent component = mapViewer.getViewComponent();
        measureManager.removeMeasureHandle(component, event);
        // Listeners and viewers follow the changed measurement.
        measureManager.fireReplaceMeasure();
        measureManager.fireMeasureObject();
        measureManager.refreshDisplay();
        measureManager.repaintAllViewers(false, false);
    }
}
