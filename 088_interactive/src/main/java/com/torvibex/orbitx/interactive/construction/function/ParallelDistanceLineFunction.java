package com.torvibex.orbitx.interactive.construction.function;

import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.tool.message.Message;

import java.awt.geom.Point2D;
import java.util.List;

/**
 * Makes a construction line parallel to the selected construction line at the construction
 * distance: to the left of the line's direction for a positive distance, to the right for a
 * negative one.
 */
public final class ParallelDistanceLineFunction extends ConstructionFunction {

    /**
     * @param group the group of the function
     */
    public ParallelDistanceLineFunction(ConstructionFunctionGroup group) {
        super(group, "ParallelDistanceLine", "line.parallel.distance", "Parallel line at distance",
                "Make a construction line parallel to the selected line at the construction distance", 0);
    }

    @Override
    protected void perform(List<Point2D.Double> clicked) {
        OLine2D line = selectedLine();
        if (line == null) {
            return;
        }
        double distance = group.getDistance();
        if (distance == 0) {
            Message.printWarning(getName(), "The construction distance is 0");
            return;
        }
        /* getParallel moves to the right for a positive distance. */
        addLine(line.getParallel(-distance));
    }
}
