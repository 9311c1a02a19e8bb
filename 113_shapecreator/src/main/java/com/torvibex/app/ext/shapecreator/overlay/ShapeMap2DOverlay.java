package com.torvibex.app.ext.shapecreator.overlay;

import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.interactive.path3D.draw.OverlayDrawObject;
import com.torvibex.orbitx.interactive.path3D.draw.OverlayDrawUtils;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.tool.message.Message;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Draws on the 2D map the direction line and the anchor points of the shape whose options are set.
 */
public final class ShapeMap2DOverlay implements I_ViewportOverlay {

    /** Colour of the direction line. */
    public static final Color COLOR_DIRECTION = new Color(0, 160, 255);

    /** Colour of the anchor points. */
    public static final Color COLOR_ANCHORPOINT = new Color(255, 80, 0);

    private final I_ViewportComponent viewport;
    private SpatialInformationObject direction;
    private SpatialInformationObject[] anchorpoints;
    private String crs;

    /**
     * Add an overlay, drawing nothing yet, to the 2D map.
     *
     * @param viewport the 2D map
     */
    public ShapeMap2DOverlay(I_ViewportComponent viewport) {
        this.viewport = viewport;
        viewport.addOverlay(this);
    }

    /**
     * Draw a direction line and anchor points (in the shape's coordinates), or nothing.
     *
     * @param direction the direction line, or null
     * @param anchorpoints the anchor points, or null
     * @param crs the CRS of the shape, or null
     */
    public void setObjects(SpatialInformationObject direction, SpatialInformationObject[] anchorpoints, String crs) {
        this.direction = direction;
        this.anchorpoints = anchorpoints;
        this.crs = crs;
        viewport.render();
    }

    @Override
    public void renderViewportOverlay(Graphics2D g, ViewDefinition view, TreeMap<String, Object> properties) {
        if (!view.hasSystemArea()) {
            return;
        }
        try {
            if (direction != null && direction.getSpatialObject() instanceof SpatialLine) {
                OverlayDrawUtils.draw2D(g, view, OverlayDrawUtils.getListDrawObjects(direction.getSpatialObject(), crs),
                        COLOR_DIRECTION, 2.0f, 1.0f);
            }
            if (anchorpoints != null) {
                ArrayList<CRSSpatialObject> points = new ArrayList<CRSSpatialObject>();
                for (SpatialInformationObject point : anchorpoints) {
                    points.add(new CRSSpatialObject(crs, point.getSpatialObject()));
                }
                ArrayList<OverlayDrawObject> objects = OverlayDrawUtils.getListDrawObjects(points);
                OverlayDrawUtils.draw2D(g, view, objects, COLOR_ANCHORPOINT, 1.0f, 1.0f);
            }
        } catch (Exception e) {
            Message.printError("ShapeMap2DOverlay", e, "Error while render the direction and anchor points");
        }
    }
}
