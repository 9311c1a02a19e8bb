/*
 * Gathers map objects chosen by the intersection preference, in view coordinates, and adds a
 * construction point wherever the selected construction line or circle meets a straight segment of
 * their paths. crossings does the geometry and keeps only hits between a segment's ends.
 */
package com.torvibex.orbitx.interactive.construction.function;

import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPath;
import com.torvibex.orbit.core.spath.segment.LineSegment;
import com.torvibex.orbit.core.spath.segment.LineSegmentIterator;
import com.torvibex.orbitx.interactive.construction.preference.ConstructionPreferenceManager;
import com.torvibex.orbitx.interactive.construction.util.ConstructionLineUtil;
import com.torvibex.orbitx.uif.datasetlist.DataSetListItem;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Makes construction points where the selected construction line or circle crosses the lines
 * and area outlines of map objects. The preferences choose the objects: the selected ones, those
 * of the selected dataset or those of all visible datasets (in the view).
 */
public final class IntersectionObjPointFunction extends ConstructionFunction {

    /**
     * @param group the group of the function
     */
    public IntersectionObjPointFunction(ConstructionFunctionGroup group) {
        super(group, "IntersectionObjPoint", "point.intersection.object", "Intersect objects",
                "Make points where the selected construction crosses objects", 0);
    }

    @Override
    protected void perform(List<Point2D.Double> clicked) throws Exception {
        OLine2D line = selectedLine();
        double[] circle = selectedCircle();
        // With no selected line or circle there is nothing to cross, so no objects are looked up.
        if (line == null && circle == null) {
            return;
        }
        List<SpatialObject> objects;
        switch (group.getPreferences().getIntersectionMethod()) {
            case ConstructionPreferenceManager.INTERSECTION_SELECTED_DATASET:
                DataSetListItem item = group.getDataSetEditor().getUIManager().getDataSetList().getSelected();
                // No selected dataset in the list gives an empty object list, and so no points.
                objects = item == null ? new ArrayList<SpatialObject>() : findViewObjects(item.getDataSet().getDataSetName());
                break;
            case ConstructionPreferenceManager.INTERSECTION_VISIBLE_DATASETS:
                objects = findViewObjects(null);
                break;
            default:
                // Any other preference value uses the objects selected in the editor.
                objects = toViewObjects(group.getDataSetEditor().getSelectedObjects().list());
                break;
        }
        for (SpatialObject object : objects) {
            // Only path objects have segments to cross; other objects are skipped.
            if (!(object instanceof SpatialPath)) {
                continue;
            }
            for (LineSegment s : LineSegmentIterator.getPathSegments(object.getPath())) {
                OLine2D segment = OLine2D.fromCoordinates(s.getPoint0(), s.getPoint1());
                // A zero-length segment has no direction to intersect with, so it is passed over.
                if (segment.getLength() == 0) {
                    continue;
                }
                // At a shared vertex both neighbouring segments report the crossing, at t 1 and t
                // 0, so the same point can be added twice.
                for (OPoint2D p : crossings(line, circle, segment)) {
                    addPoint(p.getX(), p.getY());
                }
            }
        }
    }

    /** @return the points where a line or a circle crosses a segment */
    static List<OPoint2D> crossings(OLine2D line, double[] circle, OLine2D segment) {
        List<OPoint2D> result = new ArrayList<OPoint2D>();
        if (line != null) {
            // t is the position along the segment; NaN means no crossing, and the bounds 0 and 1
            // keep only hits between the ends, so a t of 1.5 is dropped.
            double t = segment.getIntersection(line);
            if (!Double.isNaN(t) && t >= 0 && t <= 1) {
                result.add(segment.getPoint(t));
            }
            return result;
        }
        // The circle is met with the unbounded line through the segment, and each hit is projected
        // back to a parameter and kept only if it lies between the ends.
        for (OPoint2D p : ConstructionLineUtil.intersectLineCircle(segment, circle)) {
            double t = segment.getProjection(p);
            if (t >= 0 && t <= 1) {
                result.add(p);
            }
        }
        return result;
    }
}
