package com.torvibex.orbitx.interactive.construction.function;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.tool.message.Message;

import java.awt.geom.Point2D;
import java.util.List;

/**
 * Makes a construction point where the user clicks (mode 0), or on the vertex of a map object
 * nearest to the click (mode 1).
 */
public final class NewPointFunction extends ConstructionFunction {

    /** The mode: 0 at the click, 1 on the nearest vertex. */
    private final int mode;

    /**
     * @param group the group of the function
     * @param mode  0 for a point at the click, 1 for a point on the nearest vertex
     */
    public NewPointFunction(ConstructionFunctionGroup group, int mode) {
        super(group, mode == 0 ? "NewPoint" : "NewPointOnVertex",
                mode == 0 ? "point.new" : "point.vertex",
                mode == 0 ? "New point" : "Point on vertex",
                mode == 0 ? "Make a construction point" : "Make a construction point on a vertex of an object", 1);
        this.mode = mode;
    }

    @Override
    protected void perform(List<Point2D.Double> clicked) throws Exception {
        Point2D.Double p = clicked.get(0);
        if (mode == 0) {
            addPoint(p.x, p.y);
            return;
        }
        /* The vertex nearest to the click among the objects under it. */
        Coordinate best = null;
        double bestDistance = Double.MAX_VALUE;
        for (SpatialObject object : findViewObjectsAt(lastClick)) {
            for (Coordinate c : object.listCoordinates()) {
                double d = Point2D.distance(p.x, p.y, c.getX(), c.getY());
                if (d < bestDistance) {
                    bestDistance = d;
                    best = c;
                }
            }
        }
        if (best == null) {
            Message.printWarning(getName(), "No object at the clicked position");
            return;
        }
        addPoint(best.getX(), best.getY());
    }
}
