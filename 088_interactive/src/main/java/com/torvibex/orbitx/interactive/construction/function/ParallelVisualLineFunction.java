package com.torvibex.orbitx.interactive.construction.function;

import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OPoint2D;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.List;

/**
 * Makes a construction line parallel to the selected construction line through a clicked point.
 */
public final class ParallelVisualLineFunction extends ConstructionFunction {

    /**
     * @param group the group of the function
     */
    public ParallelVisualLineFunction(ConstructionFunctionGroup group) {
        super(group, "ParallelVisualLine", "line.parallel", "Parallel line",
                "Make a construction line parallel to the selected line through a point", 1);
    }

    @Override
    protected void perform(List<Point2D.Double> clicked) {
        OLine2D line = selectedLine();
        if (line != null) {
            addLine(parallelThrough(line, clicked.get(0)));
        }
    }

    /** @return the line parallel to a line through a point, in the same direction */
    static OLine2D parallelThrough(OLine2D line, Point2D p) {
        OPoint2D d = line.getDifference();
        return OLine2D.fromXY(p.getX(), p.getY(), p.getX() + d.getX(), p.getY() + d.getY());
    }

    /** Preview the parallel through the mouse. */
    @Override
    protected void drawPreview(Graphics2D g, AffineTransform toRender) {
        OLine2D line = selectedLine();
        if (line == null || mouse == null) {
            return;
        }
        OLine2D parallel = parallelThrough(line, mouse);
        g.draw(new Line2D.Double(toRender.transform(new Point2D.Double(parallel.getPoint0().getX(), parallel.getPoint0().getY()), null),
                toRender.transform(new Point2D.Double(parallel.getPoint1().getX(), parallel.getPoint1().getY()), null)));
    }
}
