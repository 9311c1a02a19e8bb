package com.torvibex.orbitx.interactive.edit.function.object;

import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbitx.interactive.edit.function.EditFunctionContext;
import com.torvibex.orbitx.interactive.edit.function.InteractiveEditFunction;
import com.torvibex.orbitx.uif.dataseteditor.handles.ShowsHandleBoxes;

import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

/**
 * Resizes the selected objects about the centre of their extent, the same factor both ways: the
 * factor is the distance of the mouse to the centre over that of the press.
 */
public final class RescaleFunction extends InteractiveEditFunction implements ShowsHandleBoxes {

    private Point2D.Double center;
    private Point2D.Double start;

    /**
     * @param context the context of the function
     */
    public RescaleFunction(EditFunctionContext context) {
        super(context, "Rescale", "rescale", "Rescale", "Resize the selected objects by dragging from their centre", false, null);
    }

    @Override
    protected boolean pressed(Point2D.Double point, MouseEvent e) {
        SpatialBounds bounds = selectionBounds();
        if (bounds == null) {
            return false;
        }
        center = new Point2D.Double((bounds.getMinX() + bounds.getMaxX()) / 2, (bounds.getMinY() + bounds.getMaxY()) / 2);
        start = point;
        mouse = point;
        return start.distance(center) > 0;
    }

    /** @return the uniform scale about a centre taking one position's distance to another's */
    static AffineTransform scale(Point2D center, Point2D from, Point2D to) {
        double factor = to.distance(center) / from.distance(center);
        AffineTransform t = AffineTransform.getTranslateInstance(center.getX(), center.getY());
        t.scale(factor, factor);
        t.translate(-center.getX(), -center.getY());
        return t;
    }

    @Override
    protected void released(Point2D.Double point, MouseEvent e) throws Exception {
        super.released(point, e);
        if (center != null && point.distance(center) > 0 && !point.equals(start)) {
            transformSelection("Rescale", scale(center, start, point));
        }
        center = null;
    }

    @Override
    protected void clicked(Point2D.Double point, MouseEvent e) {
        center = null;
    }

    @Override
    protected void reset() {
        super.reset();
        center = null;
    }

    @Override
    protected void paint(Graphics2D g, AffineTransform toRender) {
        if (center != null && mouse != null && mouse.distance(center) > 0) {
            drawSelection(g, toRender, scale(center, start, mouse));
        }
    }
}
