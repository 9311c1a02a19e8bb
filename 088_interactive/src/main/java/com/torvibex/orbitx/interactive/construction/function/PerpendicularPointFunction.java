package com.torvibex.orbitx.interactive.construction.function;

import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OPoint2D;

import java.awt.geom.Point2D;
import java.util.List;

/**
 * Makes, for each selected construction point, a point at the construction distance from it at
 * right angles to the selected construction line: to the left of the line's direction for a
 * positive distance, to the right for a negative one.
 */
public final class PerpendicularPointFunction extends ConstructionFunction {

    /**
     * @param group the group of the function
     */
    public PerpendicularPointFunction(ConstructionFunctionGroup group) {
        super(group, "PerpendicularPoint", "point.perpendicular", "Perpendicular point",
                "Make points at the distance from the selected points, at right angles to the selected construction line", 0);
    }

    @Override
    protected void perform(List<Point2D.Double> clicked) {
        OLine2D line = selectedLine();
        if (line == null) {
            return;
        }
        OPoint2D dir = line.getDirection();
        double distance = group.getDistance();
        for (OPoint2D p : selectedPoints()) {
            addPoint(p.getX() - dir.getY() * distance, p.getY() + dir.getX() * distance);
        }
    }
}
