/*
 * Makes a construction line from a single click. perform turns the first clicked point into an
 * OPoint2D and walks the line segments of every path object found at the last click. It hands the
 * segment nearest to that point to addLine, or warns when no segment was found.
 */
package com.torvibex.orbitx.interactive.construction.function;

import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPath;
import com.torvibex.orbit.core.spath.segment.LineSegment;
import com.torvibex.orbit.core.spath.segment.LineSegmentIterator;
import com.torvibex.tool.message.Message;

import java.awt.geom.Point2D;
import java.util.List;

/**
 * Makes a construction line along the segment of a map object nearest to the click.
 */
public final class ObjectLineFunction extends ConstructionFunction {

    /**
     * @param group the group of the function
     */
    public ObjectLineFunction(ConstructionFunctionGroup group) {
        // The last argument, 1, matches perform reading only the first clicked point.
        super(group, "ObjectLine", "line.object", "Line along object",
                "Make a construction line along a segment of an object", 1);
    }

    @Override
    protected void perform(List<Point2D.Double> clicked) throws Exception {
        OPoint2D p = new OPoint2D(clicked.get(0).x, clicked.get(0).y, false);
        OLine2D best = null;
        double bestDistance = Double.MAX_VALUE;
        for (SpatialObject object : findViewObjectsAt(lastClick)) {
            // Only paths have segments, so other objects under the click are skipped.
            if (!(object instanceof SpatialPath)) {
                continue;
            }
            for (LineSegment s : LineSegmentIterator.getPathSegments(object.getPath())) {
                OLine2D segment = OLine2D.fromCoordinates(s.getPoint0(), s.getPoint1());
                double d = segment.getDistance(p);
                // Zero-length segments cannot define a line, so they are passed over; on equal
                // distances the first segment found is kept.
                if (segment.getLength() > 0 && d < bestDistance) {
                    bestDistance = d;
                    best = segment;
                }
            }
        }
        // Still null when nothing under the click is a path, or when every segment has zero
        // length.
        if (best == null) {
            Message.printWarning(getName(), "No line or area at the clicked position");
            return;
        }
        addLine(best);
    }
}
