package com.torvibex.orbitx.interactive.construction.function;

import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.List;

/**
 * Makes a construction circle from a clicked centre and a clicked point on the circle. With a
 * positive construction distance the circle gets that radius after the centre click alone.
 */
public final class NewCircleFunction extends ConstructionFunction {

    /**
     * @param group the group of the function
     */
    public NewCircleFunction(ConstructionFunctionGroup group) {
        super(group, "NewCircle", "circle.new", "Circle", "Make a construction circle from its centre and radius", 2);
    }

    @Override
    protected void perform(List<Point2D.Double> clicked) {
        Point2D.Double center = clicked.get(0);
        Point2D.Double rim = clicked.get(1);
        addCircle(center.x, center.y, center.distance(rim));
    }

    /** With a construction distance, the centre click is enough. */
    @Override
    public void mouseClicked(MouseEvent e) {
        double distance = group.getDistance();
        super.mouseClicked(e);
        if (distance > 0 && points.size() == 1) {
            Point2D.Double center = points.remove(0);
            addCircle(center.x, center.y, distance);
            changed();
        }
    }

    /** Preview the circle through the mouse. */
    @Override
    protected void drawPreview(Graphics2D g, AffineTransform toRender) {
        super.drawPreview(g, toRender);
        if (points.size() == 1 && mouse != null) {
            drawCircle(g, toRender, points.get(0), points.get(0).distance(mouse));
        }
    }
}
