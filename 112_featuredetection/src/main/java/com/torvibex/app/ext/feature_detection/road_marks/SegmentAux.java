package com.torvibex.app.ext.feature_detection.road_marks;

import com.torvibex.app.ext.feature_detection.math_tools.Points3D;
import com.torvibex.app.ext.feature_detection.math_tools.Rotations;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers on the points of one stretch (segment) of a road mark.
 */
public class SegmentAux {

    /**
     * Keeps the points inside the search rectangle of a step. The rectangle is turned by the angle
     * so that its sides run along the axes, and the points are tested there.
     * @param points the points read around the rectangle
     * @param corners the four corners of the rectangle (see Detector.getBoundsSegment)
     * @param angle the angle that turns the direction of the step parallel to the Y axis
     * @return the points inside, in their original order
     */
    protected static List<CloudPoint> removeExtraPoints(List<CloudPoint> points, Coord3dDouble[] corners, double angle) {
        List<CloudPoint> result = new ArrayList<>();
        if (points == null || corners == null || corners.length == 0) return result;
        /* The rectangle, turned. */
        double[] range = rotatedRange(corners, angle);
        double cos = Math.cos(angle), sin = Math.sin(angle);
        for (CloudPoint p : points) {
            double x = p.getX() * cos - p.getY() * sin;
            double y = p.getX() * sin + p.getY() * cos;
            if (x >= range[0] && x <= range[1] && y >= range[2] && y <= range[3]) result.add(p);
        }
        return result;
    }

    /**
     * As {@link #removeExtraPoints}, for the dashed line detector: the points inside the rectangle
     * ordered along the direction of the step, so that the dashes come in the order they are met.
     * @param points the points read around the rectangle
     * @param corners the four corners of the rectangle
     * @param angle the angle that turns the direction of the step parallel to the Y axis
     * @return the points inside, ordered along the step
     */
    protected static List<CloudPoint> removeExtraPoints2(List<CloudPoint> points, Coord3dDouble[] corners, double angle) {
        List<CloudPoint> result = removeExtraPoints(points, corners, angle);
        final double cos = Math.cos(angle), sin = Math.sin(angle);
        result.sort((a, b) -> Double.compare(a.getX() * sin + a.getY() * cos, b.getX() * sin + b.getY() * cos));
        return result;
    }

    /* Turned corners: {minX, maxX, minY, maxY}. */
    private static double[] rotatedRange(Coord3dDouble[] corners, double angle) {
        double[] range = {Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE};
        for (Coord3dDouble c : corners) {
            Coord3dDouble r = Rotations.rotateCoordinates3D(c, angle);
            range[0] = Math.min(range[0], r.getX());
            range[1] = Math.max(range[1], r.getX());
            range[2] = Math.min(range[2], r.getY());
            range[3] = Math.max(range[3], r.getY());
        }
        return range;
    }

    /**
     * The two ends of a stretch: its extreme points along the line fitted to it. A stretch of one
     * point gives that point twice.
     * @param segment the points of the stretch
     * @return the two ends, or an empty array for no points
     */
    protected static Coord3dDouble[] getSegmentEnds(List<CloudPoint> segment) {
        if (segment == null || segment.isEmpty()) return new Coord3dDouble[0];
        if (segment.size() == 1) {
            Coord3dDouble c = segment.get(0).getCoordinate();
            return new Coord3dDouble[] {c, c.copy()};
        }
        CloudPoint[] ends = Points3D.getEndsLine(segment);
        return new Coord3dDouble[] {ends[0].getCoordinate(), ends[1].getCoordinate()};
    }

    /**
     * Whether the start point is kept as its own point ahead of the first stretch: only when the
     * first stretch found begins farther than one mini-segment from it.
     * @param start the start point
     * @param segment the first stretch
     * @param miniSegmentLength the length of a mini-segment
     * @return true to add the start point
     */
    protected static boolean startShouldBeAdded(Coord3dDouble start, List<CloudPoint> segment, double miniSegmentLength) {
        if (segment == null || segment.isEmpty()) return true;
        return Points3D.distance(start, segment) > miniSegmentLength;
    }

    /**
     * The points whose intensity reaches a threshold.
     * @param points the points
     * @param threshold the lowest intensity kept
     * @return the bright points, in order
     */
    protected static List<CloudPoint> getHighIntensityPoints(List<CloudPoint> points, double threshold) {
        List<CloudPoint> result = new ArrayList<>();
        for (CloudPoint p : points) {
            if (p.getIntensity() >= threshold) result.add(p);
        }
        return result;
    }
}
