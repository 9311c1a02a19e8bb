package com.torvibex.orbitx.interactive.construction.function;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbitx.interactive.construction.Points;
import com.torvibex.tool.message.Message;

import java.awt.geom.Point2D;
import java.util.List;

/**
 * Walks a construction point along the vertices of the selected objects: the vertex nearest to
 * the selected construction point is found, a point is made on the vertex after it (the first
 * vertex after the last one) and becomes the selected point, so each run moves one vertex on.
 */
public final class FollowVertexFunction extends ConstructionFunction {

    /**
     * @param group the group of the function
     */
    public FollowVertexFunction(ConstructionFunctionGroup group) {
        super(group, "FollowVertex", "point.follow", "Follow vertex",
                "Make a construction point on the next vertex of the selected object", 0);
    }

    @Override
    protected void perform(List<Point2D.Double> clicked) {
        List<OPoint2D> selected = selectedPoints();
        if (selected.isEmpty()) {
            return;
        }
        OPoint2D from = selected.get(0);

        /* The nearest vertex over all selected objects. */
        Coordinate[] bestVertices = null;
        int bestIndex = -1;
        double bestDistance = Double.MAX_VALUE;
        for (SpatialObject object : toViewObjects(group.getDataSetEditor().getSelectedObjects().list())) {
            Coordinate[] vertices = object.listCoordinates();
            for (int i = 0; i < vertices.length; i++) {
                double d = Point2D.distance(from.getX(), from.getY(), vertices[i].getX(), vertices[i].getY());
                if (d < bestDistance) {
                    bestDistance = d;
                    bestVertices = vertices;
                    bestIndex = i;
                }
            }
        }
        if (bestVertices == null) {
            Message.printWarning(getName(), "The selected objects have no vertices");
            return;
        }
        int next = nextVertex(bestVertices, bestIndex);
        SpatialInformationObject point = addPoint(bestVertices[next].getX(), bestVertices[next].getY());
        if (point != null) {
            group.addSelectedPoint(reference(Points.TYPE, point), true);
        }
    }

    /**
     * @return the index of the vertex after an index, skipping vertices at the same position
     *         (a closing vertex) and wrapping to the start
     */
    static int nextVertex(Coordinate[] vertices, int index) {
        for (int step = 1; step < vertices.length; step++) {
            int i = (index + step) % vertices.length;
            if (!vertices[i].isEqual2D(vertices[index])) {
                return i;
            }
        }
        return index;
    }
}
