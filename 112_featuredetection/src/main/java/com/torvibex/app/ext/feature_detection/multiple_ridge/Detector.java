package com.torvibex.app.ext.feature_detection.multiple_ridge;

import com.torvibex.app.ext.feature_detection.ridges.Params;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Finds multiple ridges: each line is traced as a single ridge (see ridges.Detector) from its own
 * start, all in one direction; the lines are then extended, trimmed to the start and end given, or
 * made straight from the start points when the point cloud shows no ridge.
 */
public class Detector {

    /**
     * Traces the lines from start points: the first (number of lines) points are the starts, one
     * a line; a further point gives the direction (and the end), else the first line's own.
     * @param coordinates the start points (detector CRS)
     * @param ridgeParameters extra settings of the tracing, or null
     * @param detector the detector
     * @return the ridge, or null when a line has no ridge at its start
     */
    public static MultipleRidge findDoubleRidge(Coord3dDouble[] coordinates, Map<String, Object> ridgeParameters, MultipleRidgeDetector detector) {
        Params params = detector.params;
        if (ridgeParameters != null)
            params.setDetectionParameters(ridgeParameters);
        if (coordinates == null || coordinates.length == 0)
            return null;
        int count = lineCount(coordinates, params);
        try {
            double[] direction = coordinates.length > count ? unit(coordinates[0], coordinates[count]) : null;
            List<List<Coord3dDouble>> lines = new ArrayList<List<Coord3dDouble>>();
            for (int i = 0; i < count && !detector.monitorStopOrCancel(); i++) {
                List<Coord3dDouble> line = com.torvibex.app.ext.feature_detection.ridges.Detector.trace(detector, params, coordinates[i], direction, null);
                if (line == null || line.size() < 2) {
                    Message.print(MultipleRidgeDetector.MODULE, "No ridge at start point " + (i + 1) + ".");
                    return null;
                }
                if (direction == null)
                    direction = unit(line.get(0), line.get(line.size() - 1));
                else if (dot(unit(line.get(0), line.get(line.size() - 1)), direction) < 0)
                    Collections.reverse(line);
                lines.add(line);
            }
            return lines.size() == count ? new MultipleRidge(lines) : null;
        } catch (Exception ex) {
            Message.printError(MultipleRidgeDetector.MODULE, ex, "Failed to trace the ridges.");
            return null;
        }
    }

    /**
     * Traces the lines of a template from one start point.
     * @param coordinate the start of the first line (detector CRS)
     * @param template the cross section of the lines
     * @param detector the detector
     * @return the ridge, or null when a line has no ridge at its start
     */
    public static MultipleRidge findDoubleRidge(Coord3dDouble coordinate, RidgeTemplate template, MultipleRidgeDetector detector) {
        detector.params._numberOfLines = template.getLineCount();
        return findDoubleRidge(template.getStartPoints(coordinate), null, detector);
    }

    /**
     * Extends every line at both ends along the common direction of the lines, bridging twice as
     * many empty steps as the tracing did.
     * @param ridge the ridge
     * @param detector the detector
     */
    public static void extendRidge(MultipleRidge ridge, MultipleRidgeDetector detector) {
        Params params = detector.params;
        int gaps = params._gapsMax;
        params._gapsMax = 2 * gaps + 1;
        try {
            double[] direction = commonDirection(ridge);
            if (direction == null)
                return;
            for (List<Coord3dDouble> line : ridge.getLines()) {
                if (detector.monitorStopOrCancel())
                    break;
                List<Coord3dDouble> after = com.torvibex.app.ext.feature_detection.ridges.Detector.extend(detector, params, line.get(line.size() - 1), direction);
                List<Coord3dDouble> before = com.torvibex.app.ext.feature_detection.ridges.Detector.extend(detector, params, line.get(0),
                        new double[] { -direction[0], -direction[1] });
                line.addAll(after);
                Collections.reverse(before);
                line.addAll(0, before);
            }
        } catch (Exception ex) {
            Message.printError(MultipleRidgeDetector.MODULE, ex, "Failed to extend the ridges.");
        } finally {
            params._gapsMax = gaps;
        }
    }

    /**
     * Trims the lines to the stretch between the start points and the end point, when an end point
     * follows the starts.
     * @param ridge the ridge
     * @param coordinates the start points, then the end point
     * @param detector the detector
     */
    public static void trimEndsDoubleRidge(MultipleRidge ridge, Coord3dDouble[] coordinates, MultipleRidgeDetector detector) {
        int count = ridge.getLines().size();
        if (coordinates.length <= count)
            return;
        double[] d = unit(coordinates[0], coordinates[coordinates.length - 1]);
        if (d == null)
            return;
        double lowest = Double.POSITIVE_INFINITY;
        for (int i = 0; i < count; i++)
            lowest = Math.min(lowest, position(coordinates[i], coordinates[0], d));
        final double from = lowest;
        final double to = position(coordinates[coordinates.length - 1], coordinates[0], d);
        for (List<Coord3dDouble> line : ridge.getLines())
            line.removeIf(c -> position(c, coordinates[0], d) < from || position(c, coordinates[0], d) > to);
    }

    /**
     * Straight lines from the start points to the end point's stretch, when the point cloud shows
     * no ridge: line i runs from start i as far and in the direction that the end point lies from
     * the first start.
     * @param coordinates the start points (one a line), then the end point
     * @param detector the detector
     * @return the ridge of straight lines
     */
    public static MultipleRidge createDoubleRidgeFromDirection(Coord3dDouble[] coordinates, MultipleRidgeDetector detector) {
        int count = lineCount(coordinates, detector.params);
        Coord3dDouble end = coordinates[coordinates.length - 1];
        double dx = end.getX() - coordinates[0].getX(), dy = end.getY() - coordinates[0].getY(), dz = end.getZ() - coordinates[0].getZ();
        List<List<Coord3dDouble>> lines = new ArrayList<List<Coord3dDouble>>();
        for (int i = 0; i < count; i++) {
            List<Coord3dDouble> line = new ArrayList<Coord3dDouble>();
            line.add(coordinates[i]);
            line.add(new Coord3dDouble(coordinates[i].getX() + dx, coordinates[i].getY() + dy, coordinates[i].getZ() + dz));
            lines.add(line);
        }
        Message.print(MultipleRidgeDetector.MODULE, "Made " + count + " straight lines from the start points.");
        return new MultipleRidge(lines);
    }

    /* The number of lines: the setting, else one a start point, never more than the points. */
    private static int lineCount(Coord3dDouble[] coordinates, Params params) {
        int count = params._numberOfLines != null ? params._numberOfLines : coordinates.length;
        return Math.max(1, Math.min(count, coordinates.length));
    }

    /* The mean direction of the lines, from their first to their last points. */
    private static double[] commonDirection(MultipleRidge ridge) {
        double x = 0, y = 0;
        for (List<Coord3dDouble> line : ridge.getLines()) {
            double[] d = unit(line.get(0), line.get(line.size() - 1));
            if (d != null) {
                x += d[0];
                y += d[1];
            }
        }
        double l = Math.hypot(x, y);
        return l == 0 ? null : new double[] { x / l, y / l };
    }

    private static double position(Coord3dDouble c, Coord3dDouble origin, double[] d) {
        return (c.getX() - origin.getX()) * d[0] + (c.getY() - origin.getY()) * d[1];
    }

    private static double[] unit(Coord3dDouble a, Coord3dDouble b) {
        double dx = b.getX() - a.getX(), dy = b.getY() - a.getY(), l = Math.hypot(dx, dy);
        return l == 0 ? null : new double[] { dx / l, dy / l };
    }

    private static double dot(double[] a, double[] b) {
        return a == null || b == null ? 1 : a[0] * b[0] + a[1] * b[1];
    }
}
