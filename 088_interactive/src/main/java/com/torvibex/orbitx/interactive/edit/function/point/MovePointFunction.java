package com.torvibex.orbitx.interactive.edit.function.point;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbitx.interactive.edit.function.EditFunctionContext;
import com.torvibex.orbitx.interactive.edit.function.EditGeometry.Part;
import com.torvibex.orbitx.interactive.edit.function.InteractiveEditFunction;

import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.List;

/**
 * Moves a vertex of a selected object: press on the vertex, drag it to its new place (snapped)
 * and release. The neighbouring segments follow the mouse while dragging.
 */
public final class MovePointFunction extends InteractiveEditFunction {

    /** The vertex being moved, or null. */
    private Hit moving;

    /**
     * @param context the context of the function
     * @param mode    0 for a plain button, 1 for a toggle button showing the active state
     * @param cursor  the cursor while active (null for the edit cursor)
     */
    public MovePointFunction(EditFunctionContext context, int mode, Cursor cursor) {
        super(context, mode == 1 ? "MovePointToggle" : "MovePoint", "point.move", "Move point",
                "Move a vertex of the selected object", mode == 1, cursor);
    }

    @Override
    protected boolean pressed(Point2D.Double point, MouseEvent e) {
        moving = findVertex(point);
        return moving != null;
    }

    @Override
    protected void released(Point2D.Double point, MouseEvent e) throws Exception {
        super.released(point, e);
        Hit hit = moving;
        moving = null;
        if (hit == null || (hit.point.getX() == point.x && hit.point.getY() == point.y)) {
            return;
        }
        moveVertex(hit, point);
    }

    /** Move the vertex of a hit to a position of the view. */
    private void moveVertex(Hit hit, Point2D.Double to) throws Exception {
        editObject("Move point", hit.wrapper, (wrapper, parts) -> {
            List<Coordinate> vertices = parts.get(hit.part).coordinates;
            Coordinate old = vertices.get(hit.index);
            vertices.set(hit.index, toDataSet(wrapper.getDataSet(), to.x, to.y, old));
            return parts;
        });
    }

    @Override
    protected void clicked(Point2D.Double point, MouseEvent e) {
        moving = null;
    }

    @Override
    protected void reset() {
        moving = null;
    }

    @Override
    protected void paint(Graphics2D g, AffineTransform toRender) {
        if (moving != null && mouse != null) {
            Part part = moving.parts.get(moving.part);
            int n = part.coordinates.size();
            Point2D m = toRender.transform(mouse, null);
            if (part.closed || moving.index > 0) {
                Coordinate prev = part.coordinates.get((moving.index - 1 + n) % n);
                g.draw(new Line2D.Double(toRender.transform(new Point2D.Double(prev.getX(), prev.getY()), null), m));
            }
            if (part.closed || moving.index < n - 1) {
                Coordinate next = part.coordinates.get((moving.index + 1) % n);
                g.draw(new Line2D.Double(toRender.transform(new Point2D.Double(next.getX(), next.getY()), null), m));
            }
            drawMark(g, toRender, mouse.x, mouse.y);
        } else if (mouse != null) {
            Hit hit = findVertex(mouse);
            if (hit != null) {
                drawMark(g, toRender, hit.point.getX(), hit.point.getY());
            }
        }
    }
}
