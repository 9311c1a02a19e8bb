package com.torvibex.app.ext.feature_detection.rooftops;

import com.torvibex.app.ext.feature_detection.detection.PointCloudUtils;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.tool.message.Message;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Finds the rooftop under each user point. The points around it make a grid of the highest point
 * of each cell; from the cell of the user point the roof grows over the neighbouring cells whose
 * height differs by less than the largest step, so it stops at the eaves where the height drops to
 * the ground. The outline of the roof cells is the rooftop.
 */
public class Detector {

    private final RooftopDetector rd;

    /** The middle of the roof cells of the last rooftop, for the intermediate results. */
    private final List<Coord3dDouble> roofCells = new ArrayList<>();

    /**
     * @param rd the detector with the parameters, the point cloud and the results
     */
    public Detector(RooftopDetector rd) {
        this.rd = rd;
    }

    /**
     * Detects the rooftop under each user point and adds it to the detector.
     * @param coordinates the user points, in the detector CRS (null for none)
     */
    protected void detectRooftops(Coord3dDouble[] coordinates) {
        if (coordinates == null || coordinates.length == 0) {
            Message.print(RooftopDetector.MODULE, "No starting point found.");
            return;
        }
        rd.startNewTaskMonitor("Detecting rooftops...");
        for (int i = 0; i < coordinates.length; i++) {
            if (rd.monitorStopOrCancel()) return;
            rd.updateMonitorTo(i / (double) coordinates.length);
            if (coordinates[i] == null) continue;
            Rooftop rooftop = detectRooftop(coordinates[i]);
            if (rooftop != null) rd.addRooftop(rooftop);
        }
    }

    /* The rooftop under one user point, or null. */
    private Rooftop detectRooftop(Coord3dDouble at) {
        Params params = rd.params;
        double r = params._searchRadius;
        SpatialBounds bounds = new SpatialBounds();
        bounds.addXYZ(at.getX() - r, at.getY() - r, 0);
        bounds.addXYZ(at.getX() + r, at.getY() + r, 0);
        List<Coord3dDouble> points = PointCloudUtils.getCoordinatesBounds2D(rd.pointCloud, rd.POINTCLOUD_CRS, rd.DETECTOR_CRS,
                bounds, 0.0, params.classificationInclude, params.classificationExclude);
        if (points == null || points.isEmpty()) {
            Message.print(RooftopDetector.MODULE, "No points found around the start point.");
            return null;
        }

        /* The grid of the highest (and lowest) point of each cell. */
        double size = params._cellSize;
        Map<Long, double[]> cells = new HashMap<>();   // {max z, min z, count}
        double ground = Double.MAX_VALUE;
        for (Coord3dDouble c : points) {
            long key = key(cell(c.getX(), size), cell(c.getY(), size));
            double[] v = cells.get(key);
            if (v == null) cells.put(key, new double[] {c.getZ(), c.getZ(), 1});
            else {
                v[0] = Math.max(v[0], c.getZ());
                v[1] = Math.min(v[1], c.getZ());
                v[2]++;
            }
            ground = Math.min(ground, c.getZ());
        }

        /* The roof grows from the cell of the user point. */
        long startX = cell(at.getX(), size), startY = cell(at.getY(), size);
        if (!cells.containsKey(key(startX, startY))) {
            Message.print(RooftopDetector.MODULE, "No points at the start point.");
            return null;
        }
        if (cells.get(key(startX, startY))[0] - ground < params._minHeight) {
            Message.print(RooftopDetector.MODULE, "No roof at the start point: it is at the height of the ground.");
            return null;
        }
        Set<Long> roof = new HashSet<>();
        Deque<long[]> queue = new ArrayDeque<>();
        queue.add(new long[] {startX, startY});
        roof.add(key(startX, startY));
        double zMin = Double.MAX_VALUE, zMax = -Double.MAX_VALUE;
        int count = 0;
        roofCells.clear();
        while (!queue.isEmpty()) {
            if (rd.monitorStopOrCancel()) return null;
            long[] c = queue.poll();
            double[] v = cells.get(key(c[0], c[1]));
            zMin = Math.min(zMin, v[0]);
            zMax = Math.max(zMax, v[0]);
            count += (int) v[2];
            roofCells.add(new Coord3dDouble((c[0] + 0.5) * size, (c[1] + 0.5) * size, v[0]));
            for (long[] d : new long[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                long nx = c[0] + d[0], ny = c[1] + d[1];
                long k = key(nx, ny);
                double[] w = cells.get(k);
                if (w == null || roof.contains(k)) continue;
                if (Math.abs(w[0] - v[0]) > params._maxStep || w[0] - ground < params._minHeight) continue;
                roof.add(k);
                queue.add(new long[] {nx, ny});
            }
        }

        /* The outline of the roof cells, at the roof heights. */
        List<long[]> outline = traceOutline(roof);
        if (outline.size() < 3) return null;
        Coord3dDouble[] ring = new Coord3dDouble[outline.size()];
        for (int i = 0; i < ring.length; i++) {
            long[] v = outline.get(i);
            /* The height of the roof cell at the corner (inside the roof). */
            double z = zMax;
            for (long[] d : new long[][] {{0, 0}, {-1, 0}, {0, -1}, {-1, -1}}) {
                if (roof.contains(key(v[0] + d[0], v[1] + d[1]))) {
                    z = cells.get(key(v[0] + d[0], v[1] + d[1]))[0];
                    break;
                }
            }
            ring[i] = new Coord3dDouble(v[0] * size, v[1] * size, z);
        }
        SpatialArea area = new SpatialArea(SPath.fromPart(SPart.fromCoordinates(ring, true)));
        double planArea = roof.size() * size * size;
        rd.printCoordinates(new ArrayList<>(roofCells), "_roof_cells");
        Message.print(RooftopDetector.MODULE, "Rooftop found: " + roof.size() + " cells, "
                + String.format("%.1f", planArea) + " m².");
        return new Rooftop(area, planArea, zMin, zMax, zMax - ground, count);
    }

    /*
     * The outer outline of a set of grid cells, as grid corners going counter-clockwise, without
     * corners inside straight sides: the cell sides not shared with another cell of the set,
     * chained from the lowest corner.
     */
    private static List<long[]> traceOutline(Set<Long> cellsIn) {
        Map<Long, List<long[]>> edges = new HashMap<>();
        long[] start = null;
        for (long k : cellsIn) {
            long ix = k >> 32, iy = (int) (k & 0xffffffffL);
            long[][] corners = {{ix, iy}, {ix + 1, iy}, {ix + 1, iy + 1}, {ix, iy + 1}};
            long[][] neighbours = {{ix, iy - 1}, {ix + 1, iy}, {ix, iy + 1}, {ix - 1, iy}};
            for (int e = 0; e < 4; e++) {
                if (cellsIn.contains(key(neighbours[e][0], neighbours[e][1]))) continue;
                long[] from = corners[e], to = corners[(e + 1) % 4];
                edges.computeIfAbsent(key(from[0], from[1]), x -> new ArrayList<>()).add(to);
                if (start == null || from[1] < start[1] || (from[1] == start[1] && from[0] < start[0])) start = from;
            }
        }
        List<long[]> ring = new ArrayList<>();
        if (start == null) return ring;
        long[] at = start;
        do {
            ring.add(at);
            List<long[]> out = edges.get(key(at[0], at[1]));
            if (out == null || out.isEmpty()) break;
            at = out.remove(0);
        } while (!(at[0] == start[0] && at[1] == start[1]) && ring.size() <= 4 * cellsIn.size() + 4);
        /* Drop the corners inside straight sides. */
        List<long[]> simple = new ArrayList<>();
        for (int i = 0; i < ring.size(); i++) {
            long[] a = ring.get((i + ring.size() - 1) % ring.size()), b = ring.get(i), c = ring.get((i + 1) % ring.size());
            if ((b[0] - a[0]) * (c[1] - b[1]) - (b[1] - a[1]) * (c[0] - b[0]) != 0) simple.add(b);
        }
        return simple;
    }

    private static long cell(double v, double size) {
        return (long) Math.floor(v / size);
    }

    private static long key(long ix, long iy) {
        return (ix << 32) ^ (iy & 0xffffffffL);
    }

    /**
     * Adds the roof cells of the last rooftop as points.
     */
    protected void getIntermediateResults(ArrayList<DetectedFeature> features, ArrayList<SpatialInformationObject> objects,
                                          ArrayList<SpatialPoint> points, ArrayList<SpatialLine> lines, ArrayList<SpatialArea> areas) {
        for (Coord3dDouble c : roofCells) points.add(SpatialPoint.create(CoordinateModel.CM_3D, c.copy()));
    }
}
