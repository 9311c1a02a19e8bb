package com.torvibex.orbitx.uif.viewport.overview;

import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewTransform;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.TreeMap;

/**
 * Draws the area shown by the main viewport on the overview: the rest of the overview is
 * shaded and the area is outlined.
 */
public final class InvertedBoundsRenderer implements I_ViewportOverlay {

    /** The shade of the overview outside the main view */
    private static final Color SHADE = new Color(128, 128, 128, 96);
    /** The outline of the main view */
    private static final Color OUTLINE = Color.red;

    /** The viewport component of the main view */
    private I_ViewportComponent mainComponent;

    /**
     * Create the renderer.
     * @param overviewComponent - the viewport component of the overview, which the renderer is
     * added to as an overlay
     * @param mainComponent - the viewport component of the main view
     */
    public InvertedBoundsRenderer(I_ViewportComponent overviewComponent, I_ViewportComponent mainComponent) {
        this.mainComponent = mainComponent;
    }

    /** Draw the main view area in the render space of the overview. */
    @Override
    public void renderViewportOverlay(Graphics2D graphics, ViewDefinition viewDefinition, TreeMap<String, Object> providers) {
        ViewDefinition mainView = mainComponent.getViewport().getViewDefinition();
        if (!viewDefinition.hasSystemArea() || !mainView.hasSystemArea()) {
            return;
        }
        // The corners of the main view in its system space
        AffineTransform mainRenderToSystem = mainView.getWorkSet().getRenderToSystemTransform();
        double w = mainView.getViewWidth();
        double h = mainView.getViewHeight();
        double[][] corners = { { 0, 0 }, { w, 0 }, { w, h }, { 0, h } };
        ViewTransform transform = ViewTransform.create(mainView.getCRS(), viewDefinition.getCRS());
        AffineTransform systemToRender = viewDefinition.getWorkSet().getSystemToRenderTransform();
        Path2D.Double outline = new Path2D.Double();
        for (int i = 0; i < corners.length; i++) {
            Point2D system = mainRenderToSystem.transform(new Point2D.Double(corners[i][0], corners[i][1]), null);
            Coordinate coordinate = ViewTransform.dataSetToViewCoordinate(new Coord2dDouble(system.getX(), system.getY()), transform);
            if (coordinate == null) {
                return;
            }
            Point2D render = systemToRender.transform(new Point2D.Double(coordinate.getX(), coordinate.getY()), null);
            if (i == 0) {
                outline.moveTo(render.getX(), render.getY());
            } else {
                outline.lineTo(render.getX(), render.getY());
            }
        }
        outline.closePath();
        // Shade the overview outside the main view
        Area shade = new Area(new Rectangle2D.Double(0, 0, viewDefinition.getViewWidth(), viewDefinition.getViewHeight()));
        shade.subtract(new Area(outline));
        graphics.setColor(SHADE);
        graphics.fill(shade);
        graphics.setColor(OUTLINE);
        graphics.setStroke(new BasicStroke(1.5f));
        graphics.draw(outline);
    }
}
