package com.torvibex.app.ext.feature_detection.guardrail;

import com.torvibex.app.ext.feature_detection.detection.PointCloudUtils;
import com.torvibex.app.ext.feature_detection.math_tools.Equation2D;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds the guardrails inside one user area. The ground is the lowest point of each cell of a
 * grid; the rail points are the points at rail height above it. They are followed along their
 * main direction slice by slice: the top of the rail points of a slice gives a vertex of the
 * rail line, and a gap longer than the largest gap starts a new rail.
 */
public class Detector {

    private Detector() {
    }

    /**
     * Detects the guardrails in an area and adds them to the detector.
     * @param area the user area, in the detector CRS
     * @param extraParameters the map for the results of the run (may be null)
     * @param detector the detector with the parameters, the point cloud and the results
     */
    protected static void startDetection(SpatialArea area, Map<String, Object> extraParameters, GuardrailDetector detector) {
        Params params = detector.params;
        detector.startNewTaskMonitor("Detecting guardrail...");

        /* The points of the area. */
        List<CloudPoint> points = getPointsInArea(area, detector);
        if (points.isEmpty()) {
            Message.print(GuardrailDetector.MODULE, "No points found in the area.");
            if (params._pointCloudSelection != null && extraParameters != null) {
                extraParameters.put("limit_point_cloud_selection", Boolean.TRUE);
            }
            return;
        }
        detector.updateMonitorTo(0.2);

        /* The rail points: at rail height above the ground. */
        double cellSize = Math.max(4 * params._stepLength, 1.0);
        Map<Long, Double> ground = getGround(points, cellSize);
        List<CloudPoint> rail = new ArrayList<>();
        List<Double> railHeights = new ArrayList<>();
        for (CloudPoint p : points) {
            double h = p.getZ() - ground.get(cellKey(p.getX(), p.getY(), cellSize));
            if (h >= params._minHeight && h <= params._maxHeight) {
                rail.add(p);
                railHeights.add(h);
            }
        }
        if (rail.size() < params._minPoints) {
            Message.print(GuardrailDetector.MODULE, "No guardrail points found in the area.");
            return;
        }
        if (detector.monitorStopOrCancel()) return;
        detector.updateMonitorTo(0.4);

        /* The main direction, turned to the direction of driving when a trajectory is given. */
        Equation2D axis = Equation2D.get(rail);
        Coord3dDouble first = rail.get(0).getCoordinate();
        double sign = 1;
        if (params._trajectoryPath != null) {
            Trajectory trajectory = Trajectory.read(params._trajectoryPath, detector.DETECTOR_CRS);
            if (trajectory != null) {
                detector.setTrajectory(trajectory);
                double[] driving = trajectory.getDirection(first);
                Coord3dDouble probe = new Coord3dDouble(first.getX() + driving[0], first.getY() + driving[1], first.getZ());
                if (axis.getPosition(probe) < axis.getPosition(first)) sign = -1;
            }
        }

        /* Slices along the direction. */
        Map<Long, List<Integer>> slices = new HashMap<>();
        for (int i = 0; i < rail.size(); i++) {
            long slice = (long) Math.floor(sign * axis.getPosition(rail.get(i).getCoordinate()) / params._stepLength);
            slices.computeIfAbsent(slice, k -> new ArrayList<>()).add(i);
        }
        List<Long> order = new ArrayList<>(slices.keySet());
        Collections.sort(order);

        List<Coord3dDouble> line = new ArrayList<>();
        double heightSum = 0;
        int count = 0;
        int bandPoints = 0;
        Long previous = null;
        for (int n = 0; n < order.size(); n++) {
            if (detector.monitorStopOrCancel()) return;
            detector.updateMonitorTo(0.4 + 0.6 * n / order.size());
            List<Integer> members = slices.get(order.get(n));
            if (members.size() < params._minPoints) continue;
            /* A gap ends the rail so far. */
            if (previous != null && (order.get(n) - previous - 1) * params._stepLength > params._maxGap) {
                addRail(detector, line, heightSum / count, bandPoints);
                line = new ArrayList<>();
                heightSum = 0;
                count = 0;
                bandPoints = 0;
            }
            previous = order.get(n);

            /* The top of the slice and the rail band below it. */
            double top = -Double.MAX_VALUE;
            for (int i : members) top = Math.max(top, rail.get(i).getZ());
            double x = 0, y = 0, h = 0;
            int band = 0;
            for (int i : members) {
                CloudPoint p = rail.get(i);
                if (p.getZ() >= top - params._searchAreaHeight) {
                    x += p.getX();
                    y += p.getY();
                    h += railHeights.get(i) + (top - p.getZ());
                    band++;
                }
            }
            line.add(new Coord3dDouble(x / band, y / band, top));
            heightSum += h / band;
            count++;
            bandPoints += band;
            detector.setCurrentGuardrail(new Guardrail(line, heightSum / count, bandPoints));
        }
        addRail(detector, line, count == 0 ? 0 : heightSum / count, bandPoints);
        detector.setCurrentGuardrail(null);
    }

    /* Adds a rail made of at least two vertices. */
    private static void addRail(GuardrailDetector detector, List<Coord3dDouble> line, double height, int pointsCount) {
        if (line.size() < 2) return;
        Guardrail guardrail = new Guardrail(new ArrayList<>(line), height, pointsCount);
        Message.print(GuardrailDetector.MODULE, "Guardrail found: " + line.size() + " vertices, "
                + String.format("%.2f", guardrail.getLength()) + " m.");
        detector.addGuardrail(guardrail);
    }

    /* The points inside the area, in the detector CRS. */
    private static List<CloudPoint> getPointsInArea(SpatialArea area, GuardrailDetector detector) {
        List<CloudPoint> result = new ArrayList<>();
        SpatialBounds bounds = area.getBounds();
        List<CloudPoint> points = PointCloudUtils.getCloudPointsBounds2D(detector.pointCloud, detector.POINTCLOUD_CRS,
                detector.DETECTOR_CRS, bounds, 0.0, detector.params.classificationInclude, detector.params.classificationExclude);
        if (points == null) return result;
        for (CloudPoint p : points) {
            if (area.getPath().contains(p.getX(), p.getY())) result.add(p);
        }
        return result;
    }

    /* The lowest point of each grid cell. */
    private static Map<Long, Double> getGround(List<CloudPoint> points, double cellSize) {
        Map<Long, Double> ground = new HashMap<>();
        for (CloudPoint p : points) {
            ground.merge(cellKey(p.getX(), p.getY(), cellSize), p.getZ(), Math::min);
        }
        return ground;
    }

    /* The key of the grid cell holding a position. */
    private static long cellKey(double x, double y, double cellSize) {
        long ix = (long) Math.floor(x / cellSize);
        long iy = (long) Math.floor(y / cellSize);
        return (ix << 32) ^ (iy & 0xffffffffL);
    }
}
