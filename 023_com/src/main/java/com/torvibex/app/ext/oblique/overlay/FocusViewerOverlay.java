package com.torvibex.app.ext.oblique.overlay;

import com.torvibex.app.ext.oblique.client.manager.ObliqueViewInterface;
import com.torvibex.app.ext.oblique.client.manager.ObliqueViewer;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.util.TreeMap;

/**
 * Draws the focus of the oblique views onto other oblique views.
 */
public final class FocusViewerOverlay implements I_ViewportOverlay {

    /** the oblique view */
    private ObliqueViewInterface obliqueView;

    /** the viewer */
    private ObliqueViewer viewer;

    /**
     * Creates a new overlay for drawing the focus of the oblique views onto
     * other oblique views.
     *
     * @param obliqueView the oblique view
     * @param viewer the viewer
     */
    public FocusViewerOverlay(ObliqueViewInterface obliqueView, ObliqueViewer viewer) {
        // This constructor adds the overlay to no viewport. It keeps no focus position of its own;
        // each render reads it from the project manager.
        this.obliqueView = obliqueView;
        this.viewer = viewer;
    }

    /**
     * Draws the overlay onto the viewport.
     *
     * @param g graphics
     * @param rd render data
     * @param cached cached render data
     */
    @Override
    public final void renderViewportOverlay(Graphics2D g, ViewDefinition rd,
            TreeMap<String,Object> cached) {
        // do not draw if the drawing is denied
        if (!obliqueView.getSettingsControlPanel(viewer).showPositionOnOtherViews()) return;

        // get the viewer component
        ViewerComponent comp = (ViewerComponent) cached.get("VIEWER");
        // do not draw if no viewer data
        if (comp == null) return;
        // do not draw if not following the focus
        if (!obliqueView.isFollowFocusViewer(comp)) return;
        // do not draw if no image
        if (viewer.getCurrentPhotoImage() == null) return;

        // get the focus position
        CRSCoordinate position = obliqueView.getObliqueProjectManager().getFocusPosition();
        // do not draw if no position to be drawn
        if (position == null) return;

        // view projection to convert world coordinates into pixel coordinates
        ViewProjection vp = rd.getProjection();

        // store the current rendering settings and setup the drawing device
        Composite oldComposite = g.getComposite();
        // Saved before the setters so the finally block can restore composite, hints and colour,
        // even when nothing is drawn.
        RenderingHints oldHints = g.getRenderingHints();
        Color oldColor = g.getColor();
        Stroke oldStroke = g.getStroke();
        g.setStroke(new BasicStroke(obliqueView.getOverlayStrokeWidth()));
        g.setComposite(obliqueView.getOverlayComposite());
        g.setColor(obliqueView.getOverlayColor());
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);

        try {
            // Receives the pixel result of worldToPixel.
            OPoint3D p1 = OPoint3D.create();

            // convert the position into pixel coordinates
            CRSCoordinate position2 = position.transformTo(rd.getCRS());
            // The focus is first brought into this viewer's CRS. When worldToPixel returns false,
            // no cross is drawn, but the finally block still restores the graphics state.
            if (vp.worldToPixel(OPoint3D.fromCoordinate(position2.getCoordinate(),false),p1)) {
                double x = p1.getX();
                double y = p1.getY();

                // ... draw the position
                SPath path = new SPath(CoordinateModel.CM_2D);
                // Same 8-pixel cross as on the map canvas, from x-4 to x+4 and y-4 to y+4 around
                // the projected point.
                path.moveTo(new Coord2dDouble(x-4,y));
                path.lineTo(new Coord2dDouble(x+4,y));
                path.moveTo(new Coord2dDouble(x,y-4));
                path.lineTo(new Coord2dDouble(x,y+4));
                g.draw(path);
            }
        } finally {
            // reset the drawing device
            g.setComposite(oldComposite);
            g.setRenderingHints(oldHints);
            g.setColor(oldColor);
            g.setStroke(oldStroke);
        }
    }

}
