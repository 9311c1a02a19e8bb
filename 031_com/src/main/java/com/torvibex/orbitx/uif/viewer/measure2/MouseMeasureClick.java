package com.torvibex.orbitx.uif.viewer.measure2;

import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mouse.MouseClick;

import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/**
 * Mouse handler for measuring: a left click selects the measurement under the mouse, stops the
 * measurement on a double click, adds a point on a line segment, or measures a new point.
 */
final class MouseMeasureClick extends MouseClick {
    private MapViewer mapViewer;
    private MeasureManager measureManager;

    /**
     * Constructor
     * @param mapViewer
     * @param measureManager
     */
    MouseMeasureClick(MapViewer mapViewer, MeasureManager measureManager) {
        this.mapViewer = mapViewer;
        this.measureManager = measureManager;
    }

    /**
     * Create a measurement at the position of a mouse event.
     *
     * @param measureManager  The measure manager
     * @param viewer          The viewer of the event
     * @param event           The mouse event
     * @param creationFromTap true when the event comes from a touch tap
     * @param logInfos        true to show a warning when no position is found
     * @return the measurement, null when no position is found
     */
    static ViewerMeasurement createMeasurement(MeasureManager measureManager, MapViewer viewer, MouseEvent event,
                                               boolean creationFromTap, boolean logInfos) {
        return MeasureFunction3D.createMeasurement(measureManager, viewer, event.getX(), event.getY(), creationFromTap, logInfos);
    }

    /**
     * Create a measurement at the position of a mouse event that may be missing (such as the event
     * that opened a popup menu).
     *
     * @return the measurement, null without event or when no position is found
     */
    static ViewerMeasurement createMeasurementFromEvent(MeasureManager measureManager, MapViewer viewer, MouseEvent event,
                                                        boolean creationFromTap, boolean logInfos) {
        if (event == null) {
            return null;
        }
        return createMeasurement(measureManager, viewer, event, creationFromTap, logInfos);
    }

    @Override
    public final String getName() {
        return "MeasureClick";
    }

    @Override
    public final boolean isActive() {
        return true;
    }

    /**
     * Left clicks are taken while the current measure control accepts clicks.
     */
    @Override
    public final boolean acceptsClick(MouseEvent event) {
        if (!SwingUtilities.isLeftMouseButton(event)) {
            return false;
        }
        if (!measureManager.acceptsMeasureClick()) {
            Message.printWarning("MouseMeasureClick", "Don't accept any measure mouse clicks");
            return false;
        }
        return true;
    }

    @Override
    public final void mouseClicked(MouseEvent event) {
        ViewerComponent component = mapViewer.getViewComponent();
        // A selection under the mouse takes precedence over measuring.
        if (measureManager.hasSelection()) {
            measureManager.doSelect();
            return;
        }
        // The first click of a double click was already measured as a single click.
        if (event.getClickCount() == 2 && measureManager.canStopMeasurementAfterDoubleClick()) {
            Message.print("MouseMeasureClick", "Stop measurement after double click");
            measureManager.stopMeasure(null);
            return;
        }
        if (measureManager.aboveLineSegment(component, event)) {
            measureManager.addPointWhenAboveLineSegment(mapViewer, event);
            measureManager.fireMeasureObject();
            measureManager.refreshDisplay();
            measureManager.repaintAllViewers(false, false);
            return;
        }
        ViewerMeasurement measurement = createMeasurement(measureManager, mapViewer, event, false, true);
        measureManager.getMeasureFunction3D().addMeasurement(measurement);
    }
}
