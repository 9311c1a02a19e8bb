package com.torvibex.app.ext.feature_detection.cables;

import com.torvibex.app.ext.feature_detection.math_tools.Cluster;
import com.torvibex.app.ext.feature_detection.math_tools.Points3D;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Follows a cable from a point on it. The cluster of points nearest the start point is the cable
 * there; its main direction gives the first step. Each step looks one stretch further along the
 * cable for the points within the largest distance of the cable line: their mean is the next
 * axis point and the cable bends with it. The cable ends where a stretch has too few cable points
 * or too many other points around them (a pole, a tree).
 */
public class Detector {

    private final CableDetector cd;

    /** The axis points found so far, for the intermediate results. */
    private final List<SpatialPoint> intermediaryPoints = new ArrayList<>();

    /**
     * @param cd the detector with the parameters and the point cloud
     */
    public Detector(CableDetector cd) {
        this.cd = cd;
    }

    /**
     * Detects the cable through a point (and, when asked for, the cables parallel to it) and
     * stores it in the detector.
     * @param origin the point on the cable, in the detector CRS
     * @param results the map for the results of the run (may be null)
     */
    protected void startDetection(Coord3dDouble origin, Map<String, Object> results) {
        cd.startNewIndeterminateTaskMonitor("Detecting cable...");
        Cable cable = detectCable(origin, null, true, results);
        if (cable == null) return;
        cd.addFinalCable(cable);
        if (!cd.params._detectParallel) return;

        /* Cables parallel to the first one, across a slice through the start. */
        List<CloudPoint> axis = cable.getFirstPPCable().getPoints();
        Coord3dDouble a = axis.get(0).getCoordinate(), b = axis.get(axis.size() - 1).getCoordinate();
        Coord3dDouble start = nearest(origin, axis);
        Slice slice = new Slice(new Coord3dDouble[] {a, b}, start, cd.params._segmentLength, cd.params._clusterDist,
                cd.params._clusterPtsMin);
        Coord3dDouble[] anchors = slice.getNewAnchors(cd, start);
        if (anchors == null) return;
        for (Coord3dDouble anchor : anchors) {
            if (cd.monitorStopOrCancel()) return;
            Coord3dDouble along = new Coord3dDouble(anchor.getX() + b.getX() - a.getX(), anchor.getY() + b.getY() - a.getY(),
                    anchor.getZ() + b.getZ() - a.getZ());
            Cable parallel = detectCable(anchor, along, true, null);
            if (parallel != null) cd.addFinalCable(parallel);
        }
    }

    /**
     * Follows the cable through a point.
     * @param origin the point on the cable, in the detector CRS
     * @param toward a point the cable runs toward, or null to take its main direction at the origin
     * @param bothWays true to follow it on both sides of the origin, false only toward its direction
     * @param results the map for the results of the run (may be null)
     * @return the cable, or null when no cable is found at the point
     */
    protected Cable detectCable(Coord3dDouble origin, Coord3dDouble toward, boolean bothWays, Map<String, Object> results) {
        Params params = cd.params;
        double reach = 0.5 * params._segmentLength + params._maxDistancePoints;
        List<CloudPoint> points = cd.getPoints(SpatialBounds.fromCoordinate(origin, reach, reach, reach));
        if (points == null || points.isEmpty()) {
            Message.print(CableDetector.MODULE, "No points found around the start point.");
            if (params._pointCloudSelection != null && results != null) results.put("limit_point_cloud_selection", Boolean.TRUE);
            return null;
        }
        /* The cable at the start: the cluster nearest it. */
        DBSCAN dbscan = new DBSCAN();
        dbscan.cluster(points, params._clusterPtsMin, params._clusterDist);
        Cluster nearest = null;
        double distance = Double.MAX_VALUE;
        for (Cluster c : dbscan.getClusters()) {
            double d = Points3D.distance(origin, c.getPoints());
            if (d < distance) {
                distance = d;
                nearest = c;
            }
        }
        if (nearest == null || distance > reach) {
            Message.print(CableDetector.MODULE, "No cable found at the start point.");
            return null;
        }
        double[] direction = toward != null ? unit(origin, toward) : mainDirection(nearest.getPoints());
        if (direction == null) {
            Message.print(CableDetector.MODULE, "No cable direction found at the start point.");
            return null;
        }
        Coord3dDouble centre = nearest.getClusterCenter().getCoordinate();

        LinkedList<CloudPoint> axis = new LinkedList<>();
        axis.add(CloudPoint.create(0, centre.getX(), centre.getY(), centre.getZ(), 0, 0));
        int[] counts = {nearest.size(), 0, 0};   // cable points, stretches, clear stretches
        follow(axis, direction, true, counts);
        if (bothWays) follow(axis, new double[] {-direction[0], -direction[1], -direction[2]}, false, counts);
        if (cd.monitorCancel()) return null;
        if (axis.size() < 2) {
            Message.print(CableDetector.MODULE, "The cable could not be followed from the start point.");
            return null;
        }
        PPCable piece = new PPCable(new ArrayList<>(axis), counts[0]);
        cd.addCableToIntermediary(piece);
        double quality = counts[1] == 0 ? 100.0 : 100.0 * counts[2] / counts[1];
        Message.print(CableDetector.MODULE, "Cable followed over " + String.format("%.1f", piece.getLength()) + " m.");
        return new Cable(piece, quality);
    }

    /*
     * Follows the cable from one end of the axis, adding a point a stretch. counts: cable points,
     * stretches looked at, stretches clear of other points.
     */
    private void follow(LinkedList<CloudPoint> axis, double[] direction, boolean atEnd, int[] counts) {
        Params params = cd.params;
        double walked = 0;
        double[] dir = direction;
        while (walked < params._maxLength && !cd.monitorStopOrCancel()) {
            Coord3dDouble last = (atEnd ? axis.getLast() : axis.getFirst()).getCoordinate();
            Coord3dDouble predicted = new Coord3dDouble(last.getX() + dir[0] * params._segmentLength,
                    last.getY() + dir[1] * params._segmentLength, last.getZ() + dir[2] * params._segmentLength);
            double reach = 0.5 * params._segmentLength + 3 * params._maxDistancePoints;
            List<CloudPoint> around = cd.getPoints(SpatialBounds.fromCoordinate(predicted, reach, reach, reach));
            if (around == null || around.isEmpty()) break;

            /* The points of the stretch near the cable line, and the others close to them. */
            List<CloudPoint> cable = new ArrayList<>();
            int others = 0;
            for (CloudPoint p : around) {
                double t = (p.getX() - last.getX()) * dir[0] + (p.getY() - last.getY()) * dir[1] + (p.getZ() - last.getZ()) * dir[2];
                if (t <= 0 || t > 1.5 * params._segmentLength) continue;
                double off = distanceToLine(p, last, dir, t);
                if (off <= params._maxDistancePoints) cable.add(p);
                else if (off <= 3 * params._maxDistancePoints) others++;
            }
            counts[1]++;
            if (cable.size() < params._clusterPtsMin) break;
            double noise = others / (double) (others + cable.size());
            if (noise > params._maxPercentNoise) {
                Message.print(CableDetector.MODULE, "The cable meets another object: follow stopped.");
                break;
            }
            if (others == 0) counts[2]++;
            counts[0] += cable.size();

            /* The next axis point and the new direction. */
            double x = 0, y = 0, z = 0;
            for (CloudPoint p : cable) {
                x += p.getX();
                y += p.getY();
                z += p.getZ();
            }
            CloudPoint next = CloudPoint.create(0, x / cable.size(), y / cable.size(), z / cable.size(), 0, 0);
            double[] newDir = unit(last, next.getCoordinate());
            if (newDir == null) break;
            dir = newDir;
            if (atEnd) axis.addLast(next);
            else axis.addFirst(next);
            intermediaryPoints.add(SpatialPoint.create(CoordinateModel.CM_3D, next.getCoordinate().copy()));
            walked += params._segmentLength;
        }
    }

    /* The distance of a point from the line through a point along a unit direction. */
    private static double distanceToLine(CloudPoint p, Coord3dDouble a, double[] dir, double t) {
        double ex = p.getX() - (a.getX() + t * dir[0]);
        double ey = p.getY() - (a.getY() + t * dir[1]);
        double ez = p.getZ() - (a.getZ() + t * dir[2]);
        return Math.sqrt(ex * ex + ey * ey + ez * ez);
    }

    /* The main direction of points (the axis of their largest spread), as a unit vector. */
    private static double[] mainDirection(List<CloudPoint> points) {
        if (points.size() < 2) return null;
        double mx = 0, my = 0, mz = 0;
        for (CloudPoint p : points) {
            mx += p.getX();
            my += p.getY();
            mz += p.getZ();
        }
        mx /= points.size();
        my /= points.size();
        mz /= points.size();
        double[][] c = new double[3][3];
        for (CloudPoint p : points) {
            double[] d = {p.getX() - mx, p.getY() - my, p.getZ() - mz};
            for (int i = 0; i < 3; i++) for (int j = 0; j < 3; j++) c[i][j] += d[i] * d[j];
        }
        /* Power iteration for the largest eigenvector. */
        double[] v = {1, 1, 1};
        for (int k = 0; k < 50; k++) {
            double[] w = new double[3];
            for (int i = 0; i < 3; i++) for (int j = 0; j < 3; j++) w[i] += c[i][j] * v[j];
            double n = Math.sqrt(w[0] * w[0] + w[1] * w[1] + w[2] * w[2]);
            if (n == 0) return null;
            v = new double[] {w[0] / n, w[1] / n, w[2] / n};
        }
        return v;
    }

    /* The unit vector from a to b, or null when they coincide. */
    private static double[] unit(Coord3dDouble a, Coord3dDouble b) {
        double dx = b.getX() - a.getX(), dy = b.getY() - a.getY(), dz = b.getZ() - a.getZ();
        double n = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (n == 0) return null;
        return new double[] {dx / n, dy / n, dz / n};
    }

    /* The axis point nearest a coordinate. */
    private static Coord3dDouble nearest(Coord3dDouble c, List<CloudPoint> points) {
        CloudPoint best = points.get(0);
        double distance = Double.MAX_VALUE;
        for (CloudPoint p : points) {
            double d = com.torvibex.orbit.core.coordinate.CoordinateUtils.distance3D(c, p.getCoordinate());
            if (d < distance) {
                distance = d;
                best = p;
            }
        }
        return best.getCoordinate();
    }

    /** @return the axis points found so far */
    protected List<SpatialPoint> getIntermediaryPoints() {
        return intermediaryPoints;
    }
}
