package com.torvibex.app.ext.feature_detection.trees;

import com.torvibex.app.ext.feature_detection.math_tools.Clustering;
import com.torvibex.app.ext.feature_detection.math_tools.PointsUtils;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One cell of the grid that the automated tree detection scans. The points of the cell are cut at
 * trunk height (between the ground scan limits above the ground), a 2D histogram of that cut gives
 * dense spots (the points of its dense cells), and each spot whose density falls off around it like a trunk's (a Gaussian peak) is
 * handed to the tree detection as a candidate trunk.
 */
public class Cell {

    private final SpatialBounds bounds;

    /**
     * @param bounds the cell, in the detector CRS
     */
    public Cell(SpatialBounds bounds) {
        this.bounds = bounds;
    }

    /** @return the cell bounds */
    public SpatialBounds getBounds2D() {
        return bounds;
    }

    /** @return true when the coordinate lies in the cell (in plan) */
    public boolean contains(Coord3dDouble coordinate) {
        return bounds.contains2D(coordinate);
    }

    /**
     * Scans the cell for trees.
     * @param area the area being scanned, or null for the whole cell
     * @param trajectoryPoint the trajectory point beside the cell, or null
     * @param testCoordinate the coordinate of a test run, or null
     * @param messages collects the reasons of a test run, or null
     * @param algorithm the automated detection
     */
    public void scan(SpatialArea area, Coord3dDouble trajectoryPoint, Coord3dDouble testCoordinate, List<String> messages,
            DetectorAutomated algorithm) {
        TreeDetector treeDetector = algorithm.detector;
        Params params = treeDetector.params;
        ConditionsAutomated conditions = new ConditionsAutomated(treeDetector, messages);

        /* The points of the cell. */
        List<Coord3dDouble> points = treeDetector.getCoordinates2D(bounds);
        if (points == null || !conditions.checkMinCellPoints(points.size()))
            return;

        /* Ground: below the trajectory, or the low points of the cell. */
        double ground = groundHeight(points, trajectoryPoint, params);
        List<Coord3dDouble> slice = new ArrayList<Coord3dDouble>();
        for (Coord3dDouble c : points)
            if (c.getZ() >= ground + params._ground_scan_min && c.getZ() <= ground + params._ground_scan_max)
                slice.add(c);
        if (slice.isEmpty()) {
            TestingMessages.gaussianPeakNotFound(messages);
            return;
        }

        /* Dense spots of the cut, grouped into one group a trunk. */
        List<List<Coord2dDouble>> spots = peaks(slice, params._histogramCell, params._histogramPtsMin);
        Message.print(TreeDetector.logTag, "Cell " + bounds + ": " + points.size() + " points, " + slice.size() + " at trunk height, "
                + spots.size() + " dense spots.");
        if (spots.isEmpty()) {
            TestingMessages.gaussianPeakNotFound(messages);
            return;
        }
        Detector detector = new Detector(treeDetector);
        for (List<Coord2dDouble> spot : spots) {
            if (treeDetector.monitorStopOrCancel())
                return;
            SpatialBounds spotBounds = new SpatialBounds();
            for (Coord2dDouble c : spot)
                spotBounds.addXY(c.getX(), c.getY());
            if (Math.max(spotBounds.getSizeX(), spotBounds.getSizeY()) > params._trunkMaxDiam) {
                TestingMessages.histogramPeakTooLarge(messages);
                continue;
            }
            List<Coord3dDouble> trunk = Utils.checkGaussian(spot, slice, 0.5 * params._trunkMaxDiam, treeDetector);
            if (trunk == null || trunk.isEmpty()) {
                TestingMessages.gaussianPeakNotFound(messages);
                continue;
            }
            if (!conditions.checkTrunkHeight(trunk) || !conditions.checkTrunkOffsetFromGround(trunk, ground)
                    || !conditions.checkTrunkNeighbourhood(trunk))
                continue;

            Coord3dDouble centre = centre(trunk, ground + params._offsetFromGround);
            /* A trunk is taken by the cell (and area) that holds its centre, once. */
            if (!bounds.contains2D(centre) || (area != null && !area.getPath().contains(centre.getX(), centre.getY())))
                continue;
            if (testCoordinate != null && CoordinateUtils.distance2D(testCoordinate, centre) > params._searchRadius)
                continue;
            if (tooCloseToDetected(treeDetector, centre, params._distBetweenTrunksMin))
                continue;
            Message.print(TreeDetector.logTag, "Trunk candidate at " + centre);
            detector.detectTreeCharacteristics(centre, null, ground, true, messages, null, false, null);
        }
    }

    /* The ground height under the cell. */
    private static double groundHeight(List<Coord3dDouble> points, Coord3dDouble trajectoryPoint, Params params) {
        if (trajectoryPoint != null && params._ground_from_trajectory > 0)
            return trajectoryPoint.getZ() - params._ground_from_trajectory;
        double[] z = new double[points.size()];
        for (int i = 0; i < z.length; i++)
            z[i] = points.get(i).getZ();
        Arrays.sort(z);
        /* A low percentile, so a few noise points below the ground do not count. */
        return z[Math.min(z.length - 1, (int) (0.02 * z.length))];
    }

    /* The points of the histogram cells holding enough points, grouped by touching cells; in plan. */
    private static List<List<Coord2dDouble>> peaks(List<Coord3dDouble> slice, double cellSize, int minPoints) {
        SpatialBounds b = PointsUtils.getBounds(slice);
        int nx = (int) Math.ceil(b.getSizeX() / cellSize) + 1;
        Map<Long, List<Coord3dDouble>> cells = new HashMap<Long, List<Coord3dDouble>>();
        for (Coord3dDouble c : slice) {
            long ix = (long) ((c.getX() - b.getMinX()) / cellSize);
            long iy = (long) ((c.getY() - b.getMinY()) / cellSize);
            cells.computeIfAbsent(iy * nx + ix, k -> new ArrayList<Coord3dDouble>()).add(c);
        }
        List<Coord3dDouble> dense = new ArrayList<Coord3dDouble>();
        Map<String, Long> cellOf = new HashMap<String, Long>();
        for (Map.Entry<Long, List<Coord3dDouble>> e : cells.entrySet())
            if (e.getValue().size() >= minPoints) {
                long ix = e.getKey() % nx, iy = e.getKey() / nx;
                Coord3dDouble centre = new Coord3dDouble(b.getMinX() + (ix + 0.5) * cellSize, b.getMinY() + (iy + 0.5) * cellSize, 0.0);
                dense.add(centre);
                cellOf.put(centre.getX() + ":" + centre.getY(), e.getKey());
            }
        List<List<Coord2dDouble>> groups = new ArrayList<List<Coord2dDouble>>();
        for (List<Coord3dDouble> group : Clustering.getClusters2D(dense, 1.5 * cellSize, 1, null)) {
            List<Coord2dDouble> spot = new ArrayList<Coord2dDouble>();
            for (Coord3dDouble centre : group)
                for (Coord3dDouble c : cells.get(cellOf.get(centre.getX() + ":" + centre.getY())))
                    spot.add(new Coord2dDouble(c.getX(), c.getY()));
            groups.add(spot);
        }
        return groups;
    }

    /* The plan centre of trunk points, at a height. */
    private static Coord3dDouble centre(List<Coord3dDouble> trunk, double z) {
        double x = 0, y = 0;
        for (Coord3dDouble c : trunk) {
            x += c.getX();
            y += c.getY();
        }
        return new Coord3dDouble(x / trunk.size(), y / trunk.size(), z);
    }

    /* True when a tree was detected already within the distance. */
    private static boolean tooCloseToDetected(TreeDetector treeDetector, Coord3dDouble centre, double distance) {
        for (Tree tree : treeDetector.detectedTrees)
            if (!tree.isFailed() && tree.getRepresentation() != null && CoordinateUtils.distance2D(tree.getRepresentation(), centre) < distance)
                return true;
        return false;
    }
}
