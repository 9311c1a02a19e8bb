/*
 * Press stores the drag start, and release builds the rectangle from that start to the release
 * point. Release then clears the start and, when the rectangle has both width and height, passes
 * the parts of each selected object through erase. For an area, erase subtracts the rectangle from
 * the union of the parts. For points it keeps those outside the rectangle, and each other part
 * goes to EditGeometry.eraseLine. While the start is set, paint draws the rectangle up to the
 * mouse.
 */
package com.torvibex.orbitx.interactive.edit.function.point;

import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbitx.interactive.edit.function.EditFunctionContext;
import com.torvibex.orbitx.interactive.edit.function.EditGeometry;
import com.torvibex.orbitx.interactive.edit.function.EditGeometry.Part;
import com.torvibex.orbitx.interactive.edit.function.InteractiveEditFunction;

import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Erases what lies inside a rectangle the user drags from the selected objects: areas lose that
 * piece, lines are cut at its edges, points inside it go. An object left empty is deleted.
 */
public final class EraseFunction extends InteractiveEditFunction {

    private Point2D.Double start;

    /**
     * @param context the context of the function
     */
    public EraseFunction(EditFunctionContext context) {
        super(context, "Erase", "erase", "Erase", "Erase what lies inside a dragged rectangle from the selected objects", false, null);
    }

    @Override
    protected boolean pressed(Point2D.Double point, MouseEvent e) {
        start = point;
        mouse = point;
        return true;
    }

    private Rectangle2D rectangle(Point2D.Double to) {
        // A zero-size rectangle at the start, grown by add, fits any drag direction: start (5,5)
        // to (2,8) gives x 2..5, y 5..8.
        Rectangle2D.Double r = new Rectangle2D.Double(start.x, start.y, 0, 0);
        r.add(to);
        return r;
    }

    @Override
    protected void released(Point2D.Double point, MouseEvent e) throws Exception {
        super.released(point, e);
        Rectangle2D r = rectangle(point);
        // Clearing the start stops paint from drawing the rectangle.
        start = null;
        // A plain click or a purely horizontal or vertical drag has zero width or height and
        // erases nothing.
        if (r.getWidth() > 0 && r.getHeight() > 0) {
            editSelection("Erase", (wrapper, parts) -> erase(wrapper.getModelDefinition().getSpatialGeometry(), parts, r), true, true);
        }
    }

    /** @return the parts without what lies inside a rectangle */
    static List<Part> erase(int geometry, List<Part> parts, Rectangle2D r) {
        List<Part> result = new ArrayList<Part>();
        if (geometry == ModelDefinition.AREA) {
            // Without this, parts.get(0) below would fail on an empty list.
            if (parts.isEmpty()) {
                return result;
            }
            Area area = EditGeometry.toArea(parts);
            area.subtract(new Area(r));
            return EditGeometry.fromArea(area, parts.get(0).coordinates.get(0));
        }
        for (Part part : parts) {
            if (geometry == ModelDefinition.POINT) {
                // Rectangle2D.contains counts points on the left and top edges as inside and those
                // on the right and bottom edges as outside.
                if (!r.contains(part.coordinates.get(0).getX(), part.coordinates.get(0).getY())) {
                    result.add(part);
                }
            } else {
                result.addAll(EditGeometry.eraseLine(part, r));
            }
        }
        return result;
    }

    @Override
    protected void clicked(Point2D.Double point, MouseEvent e) {
        // A click ends any pending drag, so no stale rectangle is drawn.
        start = null;
    }

    @Override
    protected void reset() {
        super.reset();
        start = null;
    }

    @Override
    protected void paint(Graphics2D g, AffineTransform toRender) {
        if (start != null && mouse != null) {
            g.draw(toRender.createTransformedShape(rectangle(mouse)));
        }
    }
}
