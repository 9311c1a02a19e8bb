package com.torvibex.app.ext.feature_detection.road_marks;

import com.torvibex.app.ext.feature_detection.math_tools.Points2D;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * One road mark detection from the points the user gave: two points follow a solid line, three
 * (the start of a dash, a point inside it and the start of the next dash) a dashed line. The
 * detection itself is done by {@link DetectorSolid} or {@link DetectorDashedHighways}; this class
 * gives them the search rectangles and the points inside.
 */
public class Detector {

    /** The detector with the parameters and the point cloud. */
    protected RoadMarkDetector detector;

    /** The user points, in the detector CRS. */
    private Coord3dDouble[] startPoints;

    private DetectorSolid solid;
    private DetectorDashedHighways dashed;
    private RoadMark roadMark;

    /**
     * @param detector the detector with the parameters and the point cloud
     * @param startPoints the user points in the detector CRS
     */
    public Detector(RoadMarkDetector detector, Coord3dDouble[] startPoints) {
        this.detector = detector;
        this.startPoints = startPoints;
    }

    /**
     * Follows the mark from the start points and builds its lines; the result is read with
     * {@link #getRoadMark()}. When dashes are returned one by one, the start point is left out of
     * the line so that the points pair up into dashes.
     * @throws Exception when the point cloud cannot be read
     */
    protected void startDetection() throws Exception {
        roadMark = null;
        if (startPoints == null || startPoints.length < 2) {
            Message.print(RoadMarkDetector.MODULE, "At least two start points are needed to detect a road mark.");
            return;
        }
        detector.startNewIndeterminateTaskMonitor("Detecting road mark...");
        if (startPoints.length >= 3) {
            /* Three points: a dashed line. */
            dashed = new DetectorDashedHighways(this);
            roadMark = dashed.detect();
        } else {
            solid = new DetectorSolid(this);
            roadMark = solid.detect();
        }
        if (roadMark == null) return;
        /* The lines of the mark: its points in order, then the centre, left and right lines asked for. */
        roadMark.setReturnDashedSegments(detector.params._returnDashedSegments);
        roadMark.convertPointsLine(detector.params._returnDashedSegments);
        roadMark.getPointOptions(detector);
    }

    /** @return the detected road mark, null when none was found or the run was cancelled */
    protected RoadMark getRoadMark() {
        return roadMark;
    }

    /** @return the user points, in the detector CRS */
    protected Coord3dDouble[] getStartPoints() {
        return startPoints;
    }

    /**
     * The search rectangle of one step: around the line from one destination to the next, as wide
     * as the search margin plus the given margin on each side.
     * @param from the previous destination
     * @param to the current destination
     * @param margin the extra width on each side
     * @return the four corners, going round; the first two at the height of from, the others at
     * the height of to
     */
    protected Coord3dDouble[] getBoundsSegment(Coord3dDouble from, Coord3dDouble to, double margin) {
        double half = 0.5 * detector.params._searchMargin + margin;
        double length = Points2D.distance(from, to);
        /* The unit normal of the step in plan. */
        double nx = 0, ny = 0;
        if (length > 0) {
            nx = -(to.getY() - from.getY()) / length;
            ny = (to.getX() - from.getX()) / length;
        }
        return new Coord3dDouble[] {
                new Coord3dDouble(from.getX() + nx * half, from.getY() + ny * half, from.getZ()),
                new Coord3dDouble(from.getX() - nx * half, from.getY() - ny * half, from.getZ()),
                new Coord3dDouble(to.getX() - nx * half, to.getY() - ny * half, to.getZ()),
                new Coord3dDouble(to.getX() + nx * half, to.getY() + ny * half, to.getZ())};
    }

    /**
     * The points within bounds in plan and within the search margin of its heights.
     * @param bounds the bounds of a search rectangle
     * @return the points, in the detector CRS
     * @throws Exception when the point cloud cannot be read
     */
    protected List<CloudPoint> getPoints(SpatialBounds bounds) throws Exception {
        return getPoints(bounds, detector.params._searchMargin);
    }

    /**
     * The points within bounds in plan and within a height margin of its heights.
     * @param bounds the bounds of a search rectangle
     * @param zMargin the height margin below and above
     * @return the points, in the detector CRS
     * @throws Exception when the point cloud cannot be read
     */
    protected List<CloudPoint> getPoints(SpatialBounds bounds, double zMargin) throws Exception {
        List<CloudPoint> result = new ArrayList<>();
        /* The tiles are read whole: keep what lies inside. */
        for (CloudPoint p : detector.getPoints(bounds)) {
            if (p.getX() >= bounds.getMinX() && p.getX() <= bounds.getMaxX() && p.getY() >= bounds.getMinY()
                    && p.getY() <= bounds.getMaxY() && p.getZ() >= bounds.getMinZ() - zMargin
                    && p.getZ() <= bounds.getMaxZ() + zMargin) {
                result.add(p);
            }
        }
        return result;
    }

    /** @return the middle points of the solid line found so far, empty when none */
    protected List<Coord3dDouble> getIntermediateSolid() {
        if (solid == null || solid.getIntermediatePoints() == null) return new ArrayList<>();
        return solid.getIntermediatePoints();
    }

    /** @return the middle points of the dashes found so far, empty when none */
    protected List<Coord3dDouble> getIntermediateDashed() {
        if (dashed == null || dashed.getIntermediateSegments() == null) return new ArrayList<>();
        return dashed.getIntermediateSegments();
    }

    /**
     * Forgets the last detection.
     */
    protected void reset() {
        solid = null;
        dashed = null;
        roadMark = null;
    }
}
