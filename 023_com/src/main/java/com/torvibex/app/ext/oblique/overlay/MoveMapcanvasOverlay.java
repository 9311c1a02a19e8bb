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
 * Draws the move position of the oblique views onto the main mapcanvas.
 */
public final class MoveMapcanvasOverlay implements I_ViewportOverlay {

    /** the oblique view */
    private ObliqueViewInterface obliqueView;

    /** move position to be drawn onto the mapcanvas */
    private Coordinate movePosition;

    /**
     * Creates a new overlay for drawing the move position of the oblique
     * views onto the main mapcanvas.
     *
     * @param obliqueView the oblique view
     */
    public MoveMapcanvasOverlay(ObliqueViewInterface obliqueView) {
        this.obliqueView = obliqueView;
        // Registering here means the cross is drawn on the main viewport from construction on.
        this.obliqueView.getDesktop().getViewportComponent().addOverlay(this);
    }

    /**
     * Sets the move position to be drawn onto the mapcanvas.
     *
     * @param movePosition the move position
     */
    public final void setMovePosition(Coordinate movePosition) {
        // Null is accepted and hides the cross. The value is read only during rendering, so a
        // change shows on the next render pass.
        this.movePosition = movePosition;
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
        // do not draw if no position to be drawn
        if (movePosition == null) return;

        // store the current rendering settings and setup the drawing device
        Composite oldComposite = g.getComposite();
        // Saved before the setters so the finally block restores composite, hints and colour on
        // the shared Graphics2D.
        RenderingHints oldHints = g.getRenderingHints();
        Color oldColor = g.getColor();
        Stroke oldStroke = g.getStroke();
        g.setStroke(new BasicStroke(obliqueView.getOverlayStrokeWidth()));
        g.setComposite(obliqueView.getOverlayComposite());
        g.setColor(obliqueView.getOverlayColor());
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);

        try {
            // convert the position into pixel coordinates
            Point2D.Double fp = new Point2D.Double(
                    movePosition.getX(),
                    movePosition.getY());
            AffineTransform transform = rd.getWorkSet().getSystemToRenderTransform();
            Point2D.Double wp = new Point2D.Double();
            // Maps system coordinates to render pixels. Only X and Y of the move position are
            // used. Unlike the focus overlay, no follow-focus setting is checked.
            transform.transform(fp, wp);
            double x = wp.getX();
            double y = wp.getY();

            // ... draw the position
            SPath path = new SPath(CoordinateModel.CM_2D);
            // 8-pixel cross centred on the point. For (200, 120) it spans 196 to 204 horizontally
            // and 116 to 124 vertically, at every zoom.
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
