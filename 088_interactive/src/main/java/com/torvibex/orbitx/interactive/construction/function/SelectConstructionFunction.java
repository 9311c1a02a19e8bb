package com.torvibex.orbitx.interactive.construction.function;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.object.ObjectReference;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbitx.interactive.construction.Circles;
import com.torvibex.orbitx.interactive.construction.Lines;
import com.torvibex.orbitx.interactive.construction.Points;
import com.torvibex.orbitx.interactive.construction.util.ConstructionLineUtil;

import java.awt.geom.Point2D;
import java.util.List;

/**
 * Selects the construction under a click. A point replaces the point selection (with Shift it
 * is added, or removed when already selected); a line or circle becomes the selected line or
 * circle. A click beside all constructions clears the selection (not with Shift).
 */
public final class SelectConstructionFunction extends ConstructionFunction {

    /**
     * @param group the group of the function
     */
    public SelectConstructionFunction(ConstructionFunctionGroup group) {
        super(group, "SelectConstruction", "select", "Select constructions", "Select construction points and lines", 1);
    }

    @Override
    protected void perform(List<Point2D.Double> clicked) {
        Point2D.Double p = component().componentToSystem(new Point2D.Double(lastClick.getX(), lastClick.getY()));
        double margin = pixels(group.getPreferences().getSnapProximity());
        SpatialBounds bounds = SpatialBounds.fromXY(p.x - margin, p.y - margin, p.x + margin, p.y + margin);
        ObjectReference[] found = group.getRenderer().findObjects(bounds);
        boolean add = lastClick.isShiftDown();

        ObjectReference point = nearest(found, Points.MODEL_ID, p, margin);
        ObjectReference line = nearest(found, Lines.MODEL_ID, p, margin);
        ObjectReference circle = nearest(found, Circles.MODEL_ID, p, margin);
        if (point != null) {
            int index = group.getSelectedPointIndex(point);
            if (add && index >= 0) {
                group.removeSelectedPoint(index);
            } else if (index < 0 || !add) {
                group.addSelectedPoint(point, !add);
            }
        } else if (line != null) {
            group.setSelectedLine(line);
        } else if (circle != null) {
            group.setSelectedCircle(circle);
        } else if (!add) {
            group.clearSelectedPoints();
            group.clearSelectedLine();
            group.clearSelectedCircle();
        }
    }

    /**
     * The renderer finds the constructions whose drawn extent touches the click; of those, the
     * one of a model drawn nearest to the click, within the margin.
     *
     * @return the reference, or null
     */
    private ObjectReference nearest(ObjectReference[] references, long modelId, Point2D.Double p, double margin) {
        ObjectReference best = null;
        double bestDistance = margin;
        for (ObjectReference reference : references) {
            SpatialInformationObject object = reference.getModelId() == modelId ? dataSet().getObject(reference) : null;
            if (object == null) {
                continue;
            }
            double d = distance(modelId, object, p);
            if (d <= bestDistance) {
                bestDistance = d;
                best = reference;
            }
        }
        return best;
    }

    /** @return the distance from a position to a construction drawn: a point, an infinite line or a circle */
    static double distance(long modelId, SpatialInformationObject object, Point2D p) {
        if (modelId == Lines.MODEL_ID) {
            OPoint2D q = new OPoint2D(p.getX(), p.getY(), false);
            return ConstructionLineUtil.toLine(object).getProjectionPoint(q).getDistance(q);
        }
        if (modelId == Circles.MODEL_ID) {
            double[] circle = Circles.getCircle(object);
            return Math.abs(p.distance(circle[0], circle[1]) - circle[2]);
        }
        Coordinate c = object.getSpatialObject().listCoordinates()[0];
        return p.distance(c.getX(), c.getY());
    }
}
