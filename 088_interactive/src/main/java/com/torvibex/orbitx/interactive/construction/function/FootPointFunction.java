package com.torvibex.orbitx.interactive.construction.function;

import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OPoint2D;

import java.awt.geom.Point2D;
import java.util.List;

/**
 * Makes, for each selected construction point, the foot of the perpendicular from the point on
 * the selected construction line.
 */
public final class FootPointFunction extends ConstructionFunction {

    /**
     * @param group the group of the function
     */
    public FootPointFunction(ConstructionFunctionGroup group) {
        super(group, "FootPoint", "point.foot", "Foot point",
                "Make the foot of the selected points on the selected construction line", 0);
    }

    @Override
    protected void perform(List<Point2D.Double> clicked) {
        OLine2D line = selectedLine();
        if (line == null) {
            return;
        }
        for (OPoint2D p : selectedPoints()) {
            OPoint2D foot = line.getProjectionPoint(p);
            addPoint(foot.getX(), foot.getY());
        }
    }
}
