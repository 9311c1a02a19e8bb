/*
 * Turns the selection by dragging around the centre of its bounding box. pressed fixes the centre
 * and the press position, paint previews the turn with a line from the centre to the mouse, and
 * released applies the rotation through transformSelection. The field center marks a drag in
 * progress and is cleared on release, on click and on reset.
 */
package com.torvibex.orbitx.interactive.edit.function.object;

import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbitx.interactive.edit.function.EditFunctionContext;
import com.torvibex.orbitx.interactive.edit.function.InteractiveEditFunction;
import com.torvibex.orbitx.uif.dataseteditor.handles.ShowsHandleBoxes;

import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

/**
 * Turns the selected objects about the centre of their extent: the drag turns them by the angle
 * it sweeps around the centre.
 */
public final class RotateFunction extends InteractiveEditFunction implements ShowsHandleBoxes {

    private Point2D.Double center;
    private Point2D.Double start;

    /**
     * @param context the context of the function
     */
    public RotateFunction(EditFunctionContext context) {
        super(context, "Rotate", "rotate", "Rotate", "Turn the selected objects by dragging around their centre", false, null);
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
        // A press exactly on the centre gives no direction to measure an angle from, so the drag
        // is refused.
        return !point.equals(center);
    }

    /** @return the rotation about a centre that turns one position onto the direction of another */
    static AffineTransform rotation(Point2D center, Point2D from, Point2D to) {
        // The angle is the difference of the two directions seen from the centre. For example,
        // centre (0,0), from (1,0) and to (0,1) give PI/2 - 0 = PI/2. The difference can exceed PI
        // in size, which gives the same turn.
        double angle = Math.atan2(to.getY() - center.getY(), to.getX() - center.getX())
                - Math.atan2(from.getY() - center.getY(), from.getX() - center.getX());
        return AffineTransform.getRotateInstance(angle, center.getX(), center.getY());
    }

    @Override
    protected void released(Point2D.Double point, MouseEvent e) throws Exception {
        super.released(point, e);
        // A release on the centre, or back at the press point, makes no edit. center is cleared
        // either way, so paint stops drawing the preview.
        if (center != null && !point.equals(center) && !point.equals(start)) {
            transformSelection("Rotate", rotation(center, start, point));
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
        if (center != null && mouse != null && !mouse.equals(center)) {
            g.draw(new Line2D.Double(toRender.transform(center, null), toRender.transform(mouse, null)));
            drawSelection(g, toRender, rotation(center, start, mouse));
        }
    }
}
