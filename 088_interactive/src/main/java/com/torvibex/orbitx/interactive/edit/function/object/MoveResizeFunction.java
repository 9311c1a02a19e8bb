package com.torvibex.orbitx.interactive.edit.function.object;

import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbitx.interactive.edit.function.EditFunctionContext;
import com.torvibex.orbitx.interactive.edit.function.InteractiveEditFunction;
import com.torvibex.orbitx.uif.dataseteditor.handles.UsesHandleBoxes;

import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

/**
 * Moves and resizes the selected objects with the handle boxes around them: a drag inside the
 * extent moves the objects, a drag of a corner box resizes both ways and a drag of a side box
 * resizes one way, the opposite box staying in place.
 */
public final class MoveResizeFunction extends InteractiveEditFunction implements UsesHandleBoxes {

    /* Handle positions as fractions of the extent, clockwise from the top left (as the boxes). */
    private static final double[][] HANDLES = {{0, 1}, {0.5, 1}, {1, 1}, {1, 0.5}, {1, 0}, {0.5, 0}, {0, 0}, {0, 0.5}};

    private SpatialBounds bounds;
    private Point2D.Double start;
    /** The handle dragged (0-7), -1 for a move, or null when nothing is dragged. */
    private Integer handle;

    /**
     * @param context the context of the function
     * @param mode    0 for a plain button, 1 for a toggle button showing the active state
     * @param cursor  the cursor while active (null for the edit cursor)
     */
    public MoveResizeFunction(EditFunctionContext context, int mode, Cursor cursor) {
        super(context, mode == 1 ? "MoveResizeToggle" : "MoveResize", "object.moveresize", "Move/resize",
                "Move or resize the selected objects with their handle boxes", mode == 1, cursor);
    }

    @Override
    protected boolean pressed(Point2D.Double point, MouseEvent e) {
        bounds = selectionBounds();
        if (bounds == null) {
            return false;
        }
        double tolerance = Math.max(tolerance(), transforms().toSystemSize(5));
        handle = null;
        for (int i = 0; i < HANDLES.length; i++) {
            Point2D.Double h = handlePosition(bounds, i);
            if (h.distance(point) <= tolerance) {
                handle = i;
            }
        }
        if (handle == null && point.x >= bounds.getMinX() - tolerance && point.x <= bounds.getMaxX() + tolerance
                && point.y >= bounds.getMinY() - tolerance && point.y <= bounds.getMaxY() + tolerance) {
            handle = -1;
        }
        start = point;
        mouse = point;
        return handle != null;
    }

    /** @return the position of a handle of an extent */
    private static Point2D.Double handlePosition(SpatialBounds b, int index) {
        return new Point2D.Double(b.getMinX() + HANDLES[index][0] * b.getSizeX(), b.getMinY() + HANDLES[index][1] * b.getSizeY());
    }

    /**
     * @return the transform of a drag from a start to a position: a move for handle -1, else a
     *         scale about the handle opposite to the dragged one
     */
    static AffineTransform transform(SpatialBounds b, int handle, Point2D start, Point2D to) {
        double dx = to.getX() - start.getX(), dy = to.getY() - start.getY();
        if (handle < 0) {
            return AffineTransform.getTranslateInstance(dx, dy);
        }
        double fx = HANDLES[handle][0], fy = HANDLES[handle][1];
        double ax = b.getMinX() + (1 - fx) * b.getSizeX(), ay = b.getMinY() + (1 - fy) * b.getSizeY();
        double sx = 1, sy = 1;
        if (fx != 0.5 && b.getSizeX() > 0) {
            sx = (b.getSizeX() + (fx == 1 ? dx : -dx)) / b.getSizeX();
        }
        if (fy != 0.5 && b.getSizeY() > 0) {
            sy = (b.getSizeY() + (fy == 1 ? dy : -dy)) / b.getSizeY();
        }
        AffineTransform t = AffineTransform.getTranslateInstance(ax, ay);
        t.scale(sx, sy);
        t.translate(-ax, -ay);
        return t;
    }

    @Override
    protected void released(Point2D.Double point, MouseEvent e) throws Exception {
        super.released(point, e);
        Integer dragged = handle;
        handle = null;
        if (dragged == null || point.equals(start)) {
            return;
        }
        AffineTransform t = transform(bounds, dragged, start, point);
        if (t.getDeterminant() == 0) {
            return;
        }
        transformSelection(dragged < 0 ? "Move" : "Resize", t);
    }

    @Override
    protected void clicked(Point2D.Double point, MouseEvent e) {
        handle = null;
    }

    @Override
    protected void reset() {
        super.reset();
        handle = null;
        bounds = null;
    }

    @Override
    protected void paint(Graphics2D g, AffineTransform toRender) {
        if (handle != null && mouse != null && bounds != null) {
            drawSelection(g, toRender, transform(bounds, handle, start, mouse));
        }
    }
}
