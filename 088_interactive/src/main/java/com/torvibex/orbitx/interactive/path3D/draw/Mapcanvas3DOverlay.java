package com.torvibex.orbitx.interactive.path3D.draw;

import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.interactive.path3D.publics.IOverlayDrawContext;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.tool.message.Message;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Draws the objects of a context (bands, fences, paths, points of interest, shapes, ground plane
 * and results, in that order) on the 3D map. It adds itself to the viewer when created.
 */
public final class Mapcanvas3DOverlay implements I_ViewportOverlay {

    private final IOverlayDrawContext context;

    /**
     * Create the overlay and add it to the viewer of the context.
     * @param context the objects to draw
     */
    public Mapcanvas3DOverlay(IOverlayDrawContext context) {
        this.context = context;
        ViewerComponent viewer = context.getViewerComponent3D();
        if (viewer != null) {
            viewer.addOverlay(this);
        }
    }

    /**
     * Move this overlay in front of the other overlays of the viewer.
     */
    public void moveOverlayToFront() {
        ViewerComponent viewer = context.getViewerComponent3D();
        if (viewer != null) {
            viewer.moveOverlayToFront(this);
        }
    }

    @Override
    public void renderViewportOverlay(Graphics2D g, ViewDefinition view, TreeMap<String, Object> properties) {
        if (!view.hasSystemArea() || !context.canRenderOverlay()) {
            return;
        }
        Stroke stroke = g.getStroke();
        RenderingHints hints = g.getRenderingHints();
        Color color = g.getColor();
        Composite composite = g.getComposite();
        try {
            OverlayDrawUtils.draw3D(g, view, OverlayDrawUtils.getBandDrawObjects(context.hasBands()),
                    OverlayDrawUtils.BAND_COLOR, 1.0f, 0.25f);
            OverlayDrawUtils.draw3D(g, view, context.hasFences(), OverlayDrawUtils.FENCE_COLOR, 2.0f, 1.0f);
            OverlayDrawUtils.draw3D(g, view, context.hasPaths(), OverlayDrawUtils.PATH_COLOR, 2.0f, 1.0f);
            OverlayDrawUtils.draw3D(g, view, context.hasPointsOfInterest(), OverlayDrawUtils.POINT_COLOR, 1.0f, 1.0f);
            OverlayDrawUtils.draw3D(g, view, context.hasShapes(), OverlayDrawUtils.SHAPE_COLOR, 2.0f, 0.8f);
            OverlayDrawUtils.draw3D(g, view, OverlayDrawUtils.getListDrawObjects(context.hasGroundPlane()),
                    OverlayDrawUtils.GROUND_COLOR, 1.0f, 0.5f);
            OverlayDrawUtils.draw3D(g, view, context.hasResults(), OverlayDrawUtils.RESULT_COLOR, 2.0f, 1.0f);
        } catch (Exception e) {
            Message.printError("Mapcanvas3DOverlay", e, "Error while render overlay");
        } finally {
            g.setStroke(stroke);
            g.setRenderingHints(hints);
            g.setColor(color);
            g.setComposite(composite);
        }
    }
}
