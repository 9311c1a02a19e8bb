package com.torvibex.app.ext.oblique.overlay;

import com.torvibex.app.ext.oblique.client.manager.ObliqueViewInterface;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_ViewportOverlay;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.TreeMap;

/**
 * Draws the focus of the oblique views onto the main mapcanvas.
 */
public final class FocusMapcanvasOverlay implements I_ViewportOverlay {

    /** the oblique view */
    private ObliqueViewInterface obliqueView;

    /** position of the focus */
    private Coordinate focusPosition;

    /**
     * Creates a new overlay for drawing the focus of the oblique views onto
     * the main mapcanvas.
     *
     * @param obliqueView the oblique view
     */
    public FocusMapcanvasOverlay(ObliqueViewInterface obliqueView) {
        this.obliqueView = obliqueView;
        // Registering here means the cross is drawn on the main viewport from construction on,
        // whenever the checks in renderViewportOverlay pass.
        this.obliqueView.getDesktop().getViewportComponent().addOverlay(this);
    }

    /**
     * Sets the position of the focus to be drawn onto the mapcanvas.
     *
     * @param focusPosition position of the focus
     */
    public final void setFocusPosition(Coordinate focusPosition) {
        // Null is accepted and hides the cross. The value is only read during rendering, so a
        // change shows on the next render pass.
        this.focusPosition = focusPosition;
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
        if (!obliqueView.showPositionOnOtherViews()) return;
        // do not draw outside the system area
        if (!rd.hasSystemArea()) return;
        // do not draw if not following the focus
        if (!obliqueView.isFollowFocus()) return;
        // do not draw if no position to be drawn
        if (focusPosition == null) return;

        // store the current rendering settings and setup the drawing device
        Composite oldComposite = g.getComposite();
        // Composite, hints and colour are saved before any setter runs, so the finally block can
        // put them back on the shared Graphics2D.
        RenderingHints oldHints = g.getRenderingHints();
        Color oldColor = g.getColor();
        Stroke oldStroke = g.getStroke();
        g.setStroke(new BasicStroke(obliqueView.getOverlayStrokeWidth()));
        g.setComposite(obliqueView.getOverlayComposite());
        g.setColor(obliqueView.getOverlayColor());
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);

        // The try starts only after setup, so the finally block always has saved values to
        // restore.
        try {
            // convert the position into pixel coordinates
            Point2D.Double fp = new Point2D.Double(
                    focusPosition.getX(),
                    focusPosition.getY());
            AffineTransform transform = rd.getWorkSet().getSystemToRenderTransform();
            Point2D.Double wp = new Point2D.Double();
            // Maps system coordinates to render pixels. Only X and Y of the focus are used.
            transform.transform(fp, wp);
            double x = wp.getX();
            double y = wp.getY();

            // ... draw the position
            SPath path = new SPath(CoordinateModel.CM_2D);
            // Cross of two 8-pixel strokes centred on the point. For (100, 50) the lines run from
            // 96 to 104 horizontally and from 46 to 54 vertically. The size is in pixels, so it is
            // the same at every zoom.
            path.moveTo(new Coord2dDouble(x-4,y));
            path.lineTo(new Coord2dDouble(x+4,y));
            path.moveTo(new Coord2dDouble(x,y-4));
            path.lineTo(new Coord2dDouble(x,y+4));
            g.draw(path);
        } finally {
            // reset the drawing device
            g.setComposite(oldComposite);
            g.setRenderingHints(oldHints);
            g.setColor(oldColor);
            g.setStroke(oldStroke);
        }
    }

}
