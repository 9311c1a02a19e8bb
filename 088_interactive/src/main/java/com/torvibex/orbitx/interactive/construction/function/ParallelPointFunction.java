package com.torvibex.orbitx.interactive.construction.function;

import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OPoint2D;

import java.awt.geom.Point2D;
import java.util.List;

/**
 * Makes, for each selected construction point, a point at the construction distance from it in
 * the direction of the selected construction line (backwards for a negative distance).
 */
public final class ParallelPointFunction extends ConstructionFunction {

    /**
     * @param group the group of the function
     */
    public ParallelPointFunction(ConstructionFunctionGroup group) {
        super(group, "ParallelPoint", "point.parallel", "Parallel point",
                "Make points at the distance from the selected points, along the selected construction line", 0);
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
            addPoint(p.getX() + dir.getX() * distance, p.getY() + dir.getY() * distance);
        }
    }
}
