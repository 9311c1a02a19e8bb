/*
 * A press records the drag start and accepts only when the selection has an extent. While
 * dragging, paint draws the rectangle from that start to the mouse and previews the selection
 * under the transform fit builds. On release the same transform is built from fresh bounds and
 * applied. A click or reset drops the drag.
 */
package com.torvibex.orbitx.interactive.edit.function.object;

import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbitx.interactive.edit.function.EditFunctionContext;
import com.torvibex.orbitx.interactive.edit.function.InteractiveEditFunction;

import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Fits the selected objects into a rectangle the user drags: their extent is moved and stretched
 * onto it.
 */
public final class FitInFunction extends InteractiveEditFunction {

    /**
     * Where the drag began, or null when no drag is in progress; paint shows nothing while it is
     * null.
     */
    private Point2D.Double start;

    /**
     * @param context the context of the function
     */
    public FitInFunction(EditFunctionContext context) {
        super(context, "FitIn", "fitin", "Fit in", "Fit the selected objects into a dragged rectangle", false, null);
    }

    @Override
    protected boolean pressed(Point2D.Double point, MouseEvent e) {
        start = point;
        mouse = point;
        return selectionBounds() != null;
    }

    /** @return the transform taking an extent onto a rectangle, or null when either is flat */
    static AffineTransform fit(SpatialBounds b, Rectangle2D r) {
        // A flat extent would divide by zero, and a flat rectangle would squash the objects, so
        // neither gets a transform.
        if (b.getSizeX() <= 0 || b.getSizeY() <= 0 || r.getWidth() <= 0 || r.getHeight() <= 0) {
            return null;
        }
        // Steps apply last to first: the extent's min corner goes to the origin, is scaled, then
        // moved to the rectangle's min corner. Example: x 10..20 onto 100..150 scales by 5, so 20
        // maps to (20-10)*5+100=150.
        AffineTransform t = AffineTransform.getTranslateInstance(r.getMinX(), r.getMinY());
        t.scale(r.getWidth() / b.getSizeX(), r.getHeight() / b.getSizeY());
        t.translate(-b.getMinX(), -b.getMinY());
        return t;
    }

    private Rectangle2D rectangle(Point2D.Double to) {
        // Growing a zero-size rectangle by the end point gives positive width and height whichever
        // way the user drags.
        Rectangle2D.Double r = new Rectangle2D.Double(start.x, start.y, 0, 0);
        r.add(to);
        return r;
    }

    @Override
    protected void released(Point2D.Double point, MouseEvent e) throws Exception {
        super.released(point, e);
        SpatialBounds bounds = selectionBounds();
        AffineTransform t = bounds == null ? null : fit(bounds, rectangle(point));
        // Cleared before transforming, so the preview is gone even if transformSelection throws.
        start = null;
        if (t != null) {
            transformSelection("Fit in", t);
        }
    }

    @Override
    protected void clicked(Point2D.Double point, MouseEvent e) {
        start = null;
    }

    @Override
    protected void reset() {
        super.reset();
        start = null;
    }

    @Override
    protected void paint(Graphics2D g, AffineTransform toRender) {
        // The rectangle is drawn in render coordinates; the selection preview is skipped when fit
        // returns null.
        if (start != null && mouse != null) {
            g.draw(toRender.createTransformedShape(rectangle(mouse)));
            SpatialBounds bounds = selectionBounds();
            AffineTransform t = bounds == null ? null : fit(bounds, rectangle(mouse));
            if (t != null) {
                drawSelection(g, toRender, t);
            }
        }
    }
}
