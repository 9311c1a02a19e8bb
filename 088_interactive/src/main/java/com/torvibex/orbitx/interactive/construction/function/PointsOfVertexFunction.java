/*
 * Takes no click. perform gets the selection from the dataset editor, turns it into view objects
 * and adds one point for each distinct vertex position. A set of position keys stops shared
 * vertices from being added twice.
 */
package com.torvibex.orbitx.interactive.construction.function;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;

import java.awt.geom.Point2D;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Makes a construction point on every vertex of the selected objects (each position once).
 */
public final class PointsOfVertexFunction extends ConstructionFunction {

    /**
     * @param group the group of the function
     */
    public PointsOfVertexFunction(ConstructionFunctionGroup group) {
        super(group, "PointsOfVertex", "point.vertices", "Points on vertices",
                "Make construction points on the vertices of the selected objects", 0);
    }

    @Override
    protected void perform(List<Point2D.Double> clicked) {
        ObjectWrapper[] selection = group.getDataSetEditor().getSelectedObjects().list();
        Set<String> done = new HashSet<String>();
        for (SpatialObject object : toViewObjects(selection)) {
            for (Coordinate c : object.listCoordinates()) {
                // The key joins x and y, so a vertex at (10.0, 20.5) gives "10.0:20.5". add
                // returns false when the key is already in the set, so no second point is made
                // there.
                if (done.add(c.getX() + ":" + c.getY())) {
                    addPoint(c.getX(), c.getY());
                }
            }
        }
    }
}
