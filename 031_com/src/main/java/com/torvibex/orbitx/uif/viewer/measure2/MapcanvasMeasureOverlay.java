package com.torvibex.orbitx.uif.viewer.measure2;

import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.tool.message.Message;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.util.TreeMap;

/**
 * Overlay of the 2D map canvas that shows the current measurement and the linear reference, with
 * the line to the mouse while measuring.
 */
public class MapcanvasMeasureOverlay implements I_ViewportOverlay {

    private final MeasureManager measureManager;

    /**
     * @param measureManager The measure manager
     */
    public MapcanvasMeasureOverlay(MeasureManager measureManager) {
        this.measureManager = measureManager;
    }

    @Override
    public void renderViewportOverlay(Graphics2D graphics, ViewDefinition viewDefinition, TreeMap<String, Object> providers) {
        if (!viewDefinition.hasSystemArea()) {
            return;
        }
        AffineTransform deviceTransform = graphics.getTransform();
        AffineTransform viewDeviceTransform = viewDefinition.getDeviceTransform();
        try {
            // The measurement is drawn in device pixels, through the system to device transform;
            // the view of the map gets its own device transform back, as the map renders with it.
            viewDefinition.setDeviceTransform(deviceTransform);
            AffineTransform systemToDevice = viewDefinition.getWorkSet().getSystemToDeviceTransform();
            graphics.setTransform(new AffineTransform());

            measureManager.drawLinearReferenceOnMap2D(graphics, viewDefinition, systemToDevice);
            measureManager.drawOnMap2D(graphics, measureManager.getPointMeasurements(), viewDefinition, systemToDevice,
                    measureManager.getMeasureState().getMouseMap2D());
        } catch (Exception e) {
            Message.printError("MapcanvasMeasureOverlay", e, "Error while drawing the measurement on the map");
        } finally {
            graphics.setTransform(deviceTransform);
            viewDefinition.setDeviceTransform(viewDeviceTransform);
        }
    }
}
