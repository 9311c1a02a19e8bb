/*
 * Collects the points where the selected construction crosses every other construction line and
 * circle, then adds one construction point for each. A selected line takes precedence over a
 * selected circle. All crossings are gathered first and only added at the end.
 */
package com.torvibex.orbitx.interactive.construction.function;

import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.object.ObjectReference;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbitx.interactive.construction.Circles;
import com.torvibex.orbitx.interactive.construction.ConstructionDataSet;
import com.torvibex.orbitx.interactive.construction.util.ConstructionLineUtil;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Makes construction points where the selected construction line or circle crosses the other
 * construction lines and circles.
 */
public final class IntersectionCLNPointFunction extends ConstructionFunction {

    /**
     * @param group the group of the function
     */
    public IntersectionCLNPointFunction(ConstructionFunctionGroup group) {
        super(group, "IntersectionCLNPoint", "point.intersection.construction", "Intersect constructions",
                "Make points where the selected construction crosses the other constructions", 0);
    }

    @Override
    protected void perform(List<Point2D.Double> clicked) {
        ConstructionDataSet data = dataSet();
        OLine2D line = selectedLine();
        double[] circle = selectedCircle();
        // Null here means neither a line nor a circle is selected, so there is nothing to
        // intersect.
        ObjectReference selected = line != null ? group.getSelectedLine() : group.getSelectedCircle();
        if (selected == null) {
            return;
        }
        List<OPoint2D> found = new ArrayList<OPoint2D>();
        for (int i = 0; i < data.getSizeLines(); i++) {
            SpatialInformationObject other = data.getLine(i);
            // Skips the selection itself, but only when a line is selected, because lines and
            // circles are scanned in separate loops.
            if (line != null && other.getObjectId() == selected.getObjectId()) {
                continue;
            }
            OLine2D otherLine = ConstructionLineUtil.toLine(other);
            if (line != null) {
                // A null result gives no point.
                OPoint2D p = line.getIntersectionPoint(otherLine);
                if (p != null) {
                    found.add(p);
                }
            } else {
                // With a circle selected, each line yields a list of points that may be empty.
                found.addAll(ConstructionLineUtil.intersectLineCircle(otherLine, circle));
            }
        }
        for (int i = 0; i < data.getSizeCircles(); i++) {
            SpatialInformationObject other = data.getCircle(i);
            if (circle != null && other.getObjectId() == selected.getObjectId()) {
                continue;
            }
            double[] otherCircle = Circles.getCircle(other);
            // Line against circle or circle against circle; a spot where the selection meets two
            // other constructions gives one point per pair, so several points can land on one
            // position.
            found.addAll(line != null ? ConstructionLineUtil.intersectLineCircle(line, otherCircle)
                    : ConstructionLineUtil.intersectCircles(circle, otherCircle));
        }
        for (OPoint2D p : found) {
            addPoint(p.getX(), p.getY());
        }
    }
}
