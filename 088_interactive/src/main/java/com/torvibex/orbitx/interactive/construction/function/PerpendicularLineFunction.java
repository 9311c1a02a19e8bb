/*
 * Makes a construction line at right angles to the selected line from a single click. perform
 * builds the perpendicular through the click and adds it. drawPreview builds the same line through
 * the mouse position, so the user sees it before clicking.
 */
package com.torvibex.orbitx.interactive.construction.function;

import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OPoint2D;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.List;

/**
 * Makes a construction line at right angles to the selected construction line through a
 * clicked point.
 */
public final class PerpendicularLineFunction extends ConstructionFunction {

    /**
     * @param group the group of the function
     */
    public PerpendicularLineFunction(ConstructionFunctionGroup group) {
        // The last argument, 1, matches perform reading one clicked point.
        super(group, "PerpendicularLine", "line.perpendicular", "Perpendicular line",
                "Make a construction line at right angles to the selected line through a point", 1);
    }

    @Override
    protected void perform(List<Point2D.Double> clicked) {
        OLine2D line = selectedLine();
        // Without a selected line the click does nothing and no warning is shown.
        if (line != null) {
            Point2D.Double p = clicked.get(0);
            addLine(line.getPerpendicular(new OPoint2D(p.x, p.y, false)));
        }
    }

    /** Preview the perpendicular through the mouse. */
    @Override
    protected void drawPreview(Graphics2D g, AffineTransform toRender) {
        OLine2D line = selectedLine();
        // No preview until a line is selected and a mouse position is known.
        if (line == null || mouse == null) {
            return;
        }
        OLine2D perpendicular = line.getPerpendicular(new OPoint2D(mouse.x, mouse.y, false));
        // Both ends are mapped through toRender, from the mouse position to the perpendicular's
        // second point.
        g.draw(new Line2D.Double(toRender.transform(mouse, null), toRender.transform(
                new Point2D.Double(perpendicular.getPoint1().getX(), perpendicular.getPoint1().getY()), null)));
    }
}
