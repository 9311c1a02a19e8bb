package com.torvibex.app.ext.panorama.client.overlay;

import com.torvibex.app.ext.panorama.client.PanoramaViewer;
import com.torvibex.app.ext.panorama.client.PhotoSpatialViewer;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.uif.viewer.Viewer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.util.Locale;
import java.util.TreeMap;

/**
 * Draws on a photo viewer, while it moves, the view angles (pan, tilt and field of view) and a
 * compass needle pointing north, when the view information is on.
 */
public final class ParameterDynamicOverlay implements I_ViewportOverlay {
    /** Radius of the compass in pixels. */
    static final int COMPASS_RADIUS = 14;

    private final PanoramaViewer panoramaViewer;
    private final PhotoSpatialViewer viewer;
    private final ParameterOverlay.RenderParameters renderParameters;

    /**
     * Create the overlay of a viewer.
     * @param panoramaViewer the panorama viewer
     * @param viewer the viewer the overlay is drawn on
     * @param renderParameters the parameters shared by the overlays of the panorama viewer
     */
    public ParameterDynamicOverlay(PanoramaViewer panoramaViewer, PhotoSpatialViewer viewer, ParameterOverlay.RenderParameters renderParameters) {
        this.panoramaViewer = panoramaViewer;
        this.viewer = viewer;
        this.renderParameters = renderParameters;
    }

    /**
     * Get the text of the view angles.
     * @param pan pan in degrees
     * @param tilt tilt in degrees
     * @param fov field of view in degrees
     * @return the text
     */
    static String getAnglesText(double pan, double tilt, double fov) {
        double heading = ((pan % 360.0) + 360.0) % 360.0;
        return String.format(Locale.ROOT, "Pan %.1f  Tilt %.1f  FOV %.1f", heading, tilt, fov);
    }

    @Override
    public final void renderViewportOverlay(Graphics2D g, ViewDefinition view, TreeMap<String, Object> params) {
        if (!renderParameters.isVisible()) {
            return;
        }
        Boolean forPrint = (params == null) ? null : (Boolean) params.get("ForPrint");
        if (forPrint != null && forPrint.booleanValue() && !panoramaViewer.isVisibleOnSnapshot(params)) {
            return;
        }
        Viewer spatialViewer = viewer.getSpatialViewer();
        double pan = spatialViewer.getViewPan();
        g.setFont(renderParameters.getFont());
        g.setColor(renderParameters.getColor());
        g.drawString(getAnglesText(pan, spatialViewer.getViewTilt(), spatialViewer.getViewFOV()), 3, 14);
        /* Compass in the top left: the needle points north on the screen. */
        int cx = 3 + COMPASS_RADIUS, cy = 22 + COMPASS_RADIUS;
        double angle = Math.toRadians(-pan);
        g.setStroke(new BasicStroke(2.0f));
        g.setColor(new Color(0, 0, 0, 128));
        g.fill(new Ellipse2D.Double(cx - COMPASS_RADIUS, cy - COMPASS_RADIUS, 2 * COMPASS_RADIUS, 2 * COMPASS_RADIUS));
        g.setColor(Color.RED);
        g.draw(new Line2D.Double(cx, cy, cx + (COMPASS_RADIUS - 2) * Math.sin(angle), cy - (COMPASS_RADIUS - 2) * Math.cos(angle)));
    }
}
