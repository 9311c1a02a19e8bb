package com.torvibex.orbitx.interactive.edit.function.point;

import com.torvibex.orbitx.interactive.edit.function.EditFunctionContext;
import com.torvibex.orbitx.interactive.edit.function.InteractiveEditFunction;

import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

/**
 * Removes the vertex of a selected object that the user clicks. A part left too small (a ring
 * under three vertices, a line under two) goes with it; the last part of an object stays.
 */
public final class RemovePointFunction extends InteractiveEditFunction {

    /**
     * @param context the context of the function
     */
    public RemovePointFunction(EditFunctionContext context) {
        super(context, "RemovePoint", "point.remove", "Remove point", "Remove a vertex of the selected object", false, null);
    }

    @Override
    protected void clicked(Point2D.Double point, MouseEvent e) throws Exception {
        Hit hit = findVertex(point);
        if (hit != null) {
            removeVertex(hit);
        }
    }

    /** Remove the vertex of a hit. */
    void removeVertex(Hit hit) throws Exception {
        editObject("Remove point", hit.wrapper, (wrapper, parts) -> {
            parts.get(hit.part).coordinates.remove(hit.index);
            return parts;
        });
    }

    @Override
    protected void paint(Graphics2D g, AffineTransform toRender) {
        Hit hit = mouse == null ? null : findVertex(mouse);
        if (hit != null) {
            drawMark(g, toRender, hit.point.getX(), hit.point.getY());
        }
    }
}
