/*
 * Splits a track polyline into per-segment records that know which roll points lie along them and
 * which clearance shapes apply there. organizeSegmentsAndShapes builds the segments, then assigns
 * and sorts the points by their projection onto each segment. setShape stores a hit, near-hit or
 * watch-list path on a segment and forwards it to the assigned points. getShape answers for a
 * position along the segment, either with the shape already rotated for the nearest point ahead,
 * or, in interpolating mode, with the path rotated by an angle blended between the two
 * neighbouring points.
 */
package com.torvibex.app.ext.feature_detection.clashes;

import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.spath.SPath;

import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TrackSegment {
    private OLine3D line;
    private Area hitShape;
    private Area nearHitShape;
    private Area watchListShape;
    private SPath hitPath;
    private SPath nearHitPath;
    private SPath watchListPath;
    /**
     * Points whose projection onto line fell within [0,1], kept in ascending projection order by
     * sortPoints; stays null when no point was assigned, which getShape and setShape treat as
     * meaning segment-level shapes only.
     */
    private List<RollPoint> points;
    /**
     * Set only by organizeSegmentsAndShapes, and only when it received a non-null point array.
     */
    private boolean interpolate =false;
    /**
     * Selector values shared by getShape, setShape and RollPoint; any other value matches no
     * shape, so getShape returns null for it.
     */
    protected static int AREA_TYPE_HITS = 0;
    protected static int AREA_TYPE_NEAR_HITS = 1;
    protected static int  AREA_TYPE_WATCH_LIST= 2;

    public TrackSegment (OLine3D line) {
        this.line = line;
    }

    protected OLine3D getLine () {
        return line;
    }

    /**
     * Orders points by ascending segment projection with a selection sort, after a linear check
     * that returns early when they are already in order. Example: projections 0.7, 0.2, 0.5 are
     * picked out as 0.2, 0.5, 0.7. Among equal projections the earlier one is taken first, since
     * only a strictly smaller value replaces the current minimum.
     */
    private void sortPoints () {
        if (points==null || points.isEmpty()) {
            return;
        }
        boolean isOrdered = true;
        for (int i = 1; i < points.size(); i++) {
            if (points.get(i).getSegmentProjection() < points.get(i - 1).getSegmentProjection()) {
                isOrdered = false;
                break;
            }
        }
        if (isOrdered) {
            return;
        }
        List<RollPoint> sortedPoints = new ArrayList<>();
       while (!points.isEmpty()) {
           RollPoint closetPoint= null;
           double min = Double.MAX_VALUE;
           for (RollPoint p : points) {
                if (p.getSegmentProjection()<min) {
                    min = p.getSegmentProjection();
                    closetPoint = p;
                }
           }
           // Removing the chosen point shrinks the list, so each pass picks from what remains and
           // the loop ends when the list is empty.
           points.remove(closetPoint);
           sortedPoints.add(closetPoint);
       }
       points = new ArrayList<>(sortedPoints);
    }

    /**
     * Prepare a list of  OLine3D segments with assigned points
     * @param lines array of OLines composites of an OLine3D, normally as nodes composing a lineString
     * @param points array of RollPoints to assign to the different lines
     * @param interpolate True if the shape should change along the line.
     * @return the segments, one per line
     */
    protected static TrackSegment[] organizeSegmentsAndShapes (OLine3D[] lines, RollPoint[] points, boolean interpolate) {
        TrackSegment[] segments = new TrackSegment[lines.length];
        int index = 0;
        for (OLine3D line : lines) {
            segments[index] = new TrackSegment(line);
            index ++;
        }
        // Without points the segments get no point lists and their interpolate flag stays false,
        // so getShape serves only the segment-level shapes.
        if (points==null) {
            return segments;
        }
        // Each point goes to at most one segment: the first in array order whose projection of the
        // point lies in [0,1]. A point on a shared node projects to 1 on one segment and 0 on the
        // next, so it goes to the earlier segment. A point beyond every segment is left out.
        boolean[] isAssigned = new boolean[points.length];
        Arrays.fill(isAssigned, false);

        for(TrackSegment segment : segments) {
            OLine3D line = segment.line;
            double distance;
            for (int i = 0; i < points.length ; i++) {
                if (isAssigned[i]) {
                    continue;
                }
                distance = line.getProjection(OPoint3D.fromCoordinate(points[i].getCoordinate(), true));
                if (!(distance >= 0 && distance <= 1)) {
                    continue;
                } else {
                    // The fraction along the segment is stored on the point itself; sortPoints and
                    // getShape compare against it.
                    points[i].setSegmentProjection(distance);
                    RollPoint point = points[i];
                    if (segment.points == null) {
                        segment.points = new ArrayList<>();
                    }
                    segment.points.add(point);
                    isAssigned[i] = true;
                }
            }
            // Applies to every segment once points were supplied, whether or not this segment
            // received any.
            if (interpolate) {
                segment.interpolate = true;
            }
        }
        // Sorting runs after all assignments so that getShape can scan each list in ascending
        // order.
        for(TrackSegment ts : segments) {
            ts.sortPoints();
        }
        return segments;
    }

    /**
     * This function find the corresponding points to the distance
     * defines shapes and returns the shape corresponding to the
     * slected track
     * @param distance from the segment beginning to define the shape returned
     * @return Shape
     */
    protected Area getShape( double distance, int areaType) {
        // With no assigned points, the Area built by setShape is returned unchanged, or null if no
        // shape of that type was set.
        if (points == null) {
            if (areaType == AREA_TYPE_HITS) {
                return hitShape;
            }
            if (areaType == AREA_TYPE_NEAR_HITS){
                return nearHitShape;
            }
            if (areaType==AREA_TYPE_WATCH_LIST) {
                return watchListShape;
            }
            return null;
        }
        // Non-interpolating mode: the first point at or beyond distance supplies its rotated
        // shape. Example: with points at 0.2 and 0.6, distance 0.4 or 0.6 picks the 0.6 point,
        // while distance 0.8 finds none and falls back to the segment's own Area.
        if (!interpolate) {
            RollPoint pt = null;
            for (int index=0; index<points.size(); index++) {
                RollPoint candidate = points.get(index);
                if (!(candidate.getSegmentProjection() < distance )) {
                    pt = candidate;
                    break;
                }
            }
            if (pt != null) {
                 return pt.getShapeRotated(areaType);
            }
            if (areaType == AREA_TYPE_HITS) {
                return hitShape;
            }
            if (areaType == AREA_TYPE_NEAR_HITS){
                return nearHitShape;
            }
            if (areaType==AREA_TYPE_WATCH_LIST) {
                return watchListShape;
            }
            return null;
        } else {
            RollPoint before = null;
            RollPoint after = null;
            // Looks for the neighbouring pair with before <= distance <= after. If no pair
            // brackets distance, the last pair remains in before and after; only a list of fewer
            // than two points leaves them null.
            for (int index1 = 0; index1 < points.size() - 1; index1++) {
                before = points.get(index1);
                after = points.get(index1 + 1);
                if (before.getSegmentProjection() <= distance && after.getSegmentProjection() >= distance) {
                    break;
                }
            }
            if (before == null || after == null) {
                if (areaType == AREA_TYPE_HITS) {
                    return hitShape;
                }
                if (areaType == AREA_TYPE_NEAR_HITS){
                    return nearHitShape;
                }
                if (areaType==AREA_TYPE_WATCH_LIST) {
                    return watchListShape;
                }
                return null;
            }

            // The position at distance on the track line is projected onto the line between the
            // two points, and that fraction weights their angles. Example: angles 10 and 30 with
            // pointDistance 0.25 give 10 + 0.25 * 20 = 15.
            OLine3D segment = OLine3D.fromCoordinates(before.getCoordinate(), after.getCoordinate());
            double pointDistance = segment.getProjection(this.line.getPoint(distance));
            double angle  =before.getAngle() + (pointDistance *(after.getAngle() - before.getAngle()));

            // The stored path, not the Area, is rotated about the matching point on the
            // before-after line, and a new Area is built on each call.
            OPoint3D pointToRotate = segment.getPoint(pointDistance);
            if (areaType == AREA_TYPE_HITS) {
                SPath p = RollPoint.rotateShapeAroundPoint(hitPath, this.line, pointToRotate, angle);
                return new Area(p);
            }
            if (areaType == AREA_TYPE_NEAR_HITS){
                SPath p = RollPoint.rotateShapeAroundPoint(nearHitPath, this.line, pointToRotate, angle);
                return new Area(p);
            }
            if (areaType==AREA_TYPE_WATCH_LIST) {
                SPath p = RollPoint.rotateShapeAroundPoint(watchListPath, this.line, pointToRotate, angle);
                return new Area(p);
            }
        }
        // Reached only when areaType matches none of the three selectors in the interpolating
        // branch, so every check here fails and null is returned.
        if (areaType == AREA_TYPE_HITS) {
            return hitShape;
        }
        if (areaType == AREA_TYPE_NEAR_HITS){
            return nearHitShape;
        }
        if (areaType==AREA_TYPE_WATCH_LIST) {
            return watchListShape;
        }
        return null;
    }

    /**
     * Keeps the raw path, which the interpolating getShape rotates, and an Area of it for the
     * unrotated fallbacks. Then forwards the path, with this segment's line, to each assigned
     * point so that it can prepare its rotated shape.
     */
    protected void setShape(SPath shape, int shapeType) {

        if (shapeType == AREA_TYPE_HITS) {
            hitPath = shape;
        }
        if (shapeType == AREA_TYPE_NEAR_HITS) {
            nearHitPath = shape;
        }
        if (shapeType == AREA_TYPE_WATCH_LIST) {
            watchListPath = shape;
        }
        if (shapeType == AREA_TYPE_HITS) {
            hitShape =  new Area(shape);
        }
        if (shapeType == AREA_TYPE_NEAR_HITS) {
            nearHitShape = new Area(shape);
        }
        if (shapeType == AREA_TYPE_WATCH_LIST) {
            watchListShape = new Area(shape);
        }
        // Points get the shape only if they are already assigned; a segment built with the public
        // constructor has none and keeps only its own copies.
        if (points ==null) {
            return;
        }
        for (RollPoint pt : points) {
            pt.setShape(shape, this.line, shapeType);
        }
    }
}
