/*
 * Inserts a vertex into the segment of a selected object that findSegment finds under a click.
 * clicked works out in view coordinates how far along the segment the hit lies. editObject then
 * inserts a dataset coordinate after the segment start, and paint marks where a click would land.
 */
package com.torvibex.orbitx.interactive.edit.function.point;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbitx.interactive.edit.function.EditFunctionContext;
import com.torvibex.orbitx.interactive.edit.function.EditGeometry.Part;
import com.torvibex.orbitx.interactive.edit.function.InteractiveEditFunction;

import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.List;

/**
 * Adds a vertex to a segment of a selected object where the user clicks on it. The Z of the new
 * vertex is taken between the two ends of the segment.
 */
public final class AddPointFunction extends InteractiveEditFunction {

    /**
     * @param context the context of the function
     */
    public AddPointFunction(EditFunctionContext context) {
        super(context, "AddPoint", "point.add", "Add point", "Add a vertex to a segment of the selected object", false, null);
    }

    @Override
    protected void clicked(Point2D.Double point, MouseEvent e) throws Exception {
        Hit hit = findSegment(point);
        if (hit == null) {
            return;
        }
        Part viewPart = hit.parts.get(hit.part);
        Coordinate a = viewPart.segmentStart(hit.index);
        Coordinate b = viewPart.segmentEnd(hit.index);
        double length = Math.hypot(b.getX() - a.getX(), b.getY() - a.getY());
        // t is the fraction of the segment length from its start to the hit, measured in the view,
        // and a zero-length segment gives 0. For example, a=(0,0), b=(4,0) and a hit at (1,0) give
        // t=0.25.
        double t = length == 0 ? 0 : Math.hypot(hit.point.getX() - a.getX(), hit.point.getY() - a.getY()) / length;
        editObject("Add point", hit.wrapper, (wrapper, parts) -> {
            List<Coordinate> vertices = parts.get(hit.part).coordinates;
            Coordinate start = vertices.get(hit.index);
            // The modulo wraps the last segment of a closed part back to its first vertex.
            Coordinate end = vertices.get((hit.index + 1) % vertices.size());
            Coordinate c = toDataSet(wrapper.getDataSet(), hit.point.getX(), hit.point.getY(), start);
            // Z is interpolated only when both ends have one; otherwise c is left as toDataSet
            // made it.
            if (!Double.isNaN(start.getZ()) && !Double.isNaN(end.getZ())) {
                c.setZ(start.getZ() + t * (end.getZ() - start.getZ()));
            }
            // Inserting at index+1 places the vertex between the two ends of the segment.
            vertices.add(hit.index + 1, c);
            return parts;
        });
    }

    @Override
    protected void paint(Graphics2D g, AffineTransform toRender) {
        Hit hit = mouse == null ? null : findSegment(mouse);
        if (hit != null) {
            drawMark(g, toRender, hit.point.getX(), hit.point.getY());
        }
    }
}
