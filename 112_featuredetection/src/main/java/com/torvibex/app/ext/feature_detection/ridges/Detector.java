package com.torvibex.app.ext.feature_detection.ridges;

import com.torvibex.app.ext.feature_detection.detection.PointCloudUtils;
import com.torvibex.app.ext.feature_detection.detection.StandardDetector;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Traces a ridge (the line of the locally highest points: a roof ridge, a crest, the top of a wall)
 * from a start point. The start is moved onto the highest points near it; from there the tracing
 * steps along the ridge both ways, each step taking the highest points of a slab across the ridge
 * ahead, until too many steps in a row find nothing or the ridge gets too long. The direction
 * comes from two or more start points, else from the spread of the top points at the start.
 */
public class Detector {

    /* Points within this height below the highest of a slab are the top. */
    private static final double TOP_BAND = 0.05;

    private final RidgeDetector detector;
    private Ridge ridge;

    public Detector(RidgeDetector detector) {
        this.detector = detector;
    }

    /** @return the ridge of the last detection, or null */
    public Ridge getRidge() {
        return ridge;
    }

    /**
     * Traces the ridge at the start points and adds it to the detector's features.
     * @param startPoints the start points (detector CRS); the first is where the ridge is, the
     *        last gives the direction when there are two or more
     * @param resultParameters receives the quality ("quality", %) and the length ("length"), or null
     * @throws Exception when the point cloud cannot be read
     */
    public void detect(Coord3dDouble[] startPoints, Map<String, Object> resultParameters) throws Exception {
        ridge = null;
        if (startPoints == null || startPoints.length == 0) {
            Message.print(RidgeDetector.MODULE, "No start point.");
            return;
        }
        double[] direction = null;
        if (startPoints.length >= 2)
            direction = unit(startPoints[startPoints.length - 1].getX() - startPoints[0].getX(),
                    startPoints[startPoints.length - 1].getY() - startPoints[0].getY());
        int[] steps = new int[2];
        List<Coord3dDouble> line = trace(detector, detector.params, startPoints[0], direction, steps);
        if (line == null || line.size() < 2) {
            Message.print(RidgeDetector.MODULE, "No ridge found at the start point.");
            return;
        }
        ridge = new Ridge(line, steps[1] == 0 ? 0 : steps[0] / (double) steps[1]);
        detector.addFeature(ridge);
        Message.print(RidgeDetector.MODULE, "Ridge of " + line.size() + " points, length " + ridge.getLength());
        if (resultParameters != null) {
            resultParameters.put("quality", ridge.getQuality() * 100.0);
            resultParameters.put("length", ridge.getLength());
        }
    }

    /**
     * Traces a ridge from a start point, both ways.
     * @param detector the detector whose point cloud is read (points in its detector CRS)
     * @param params the tracing settings
     * @param start the start (detector CRS)
     * @param direction the unit direction in plan, or null to find it at the start
     * @param steps receives the steps that found the ridge [0] and all steps [1], or null
     * @return the ridge points in order, or null when there is no top at the start
     * @throws Exception when the point cloud cannot be read
     */
    public static List<Coord3dDouble> trace(StandardDetector detector, Params params, Coord3dDouble start, double[] direction, int[] steps)
            throws Exception {
        /* Step. The top at the start. */
        List<CloudPoint> near = points(detector, params, start, params._searchWidth, params._searchWidth, params._heightTolerance);
        Coord3dDouble first = top(near);
        if (first == null)
            return null;
        if (direction == null)
            direction = topDirection(points(detector, params, first, 2 * params._stepLength, 2 * params._stepLength, params._heightTolerance), first);
        if (direction == null)
            return null;
        int[] counts = steps != null ? steps : new int[2];
        List<Coord3dDouble> forward = traceOneWay(detector, params, first, direction, counts);
        List<Coord3dDouble> backward = traceOneWay(detector, params, first, new double[] { -direction[0], -direction[1] }, counts);
        List<Coord3dDouble> line = new ArrayList<Coord3dDouble>(backward);
        Collections.reverse(line);
        line.add(first);
        line.addAll(forward);
        return line;
    }

    /**
     * Continues a ridge from a point in one direction.
     * @param detector the detector whose point cloud is read
     * @param params the tracing settings
     * @param from the last ridge point (detector CRS)
     * @param direction the unit direction in plan
     * @return the further ridge points in order (without from), empty when there are none
     * @throws Exception when the point cloud cannot be read
     */
    public static List<Coord3dDouble> extend(StandardDetector detector, Params params, Coord3dDouble from, double[] direction) throws Exception {
        return traceOneWay(detector, params, from, direction, new int[2]);
    }

    /* Steps along the ridge in one direction. */
    private static List<Coord3dDouble> traceOneWay(StandardDetector detector, Params params, Coord3dDouble from, double[] direction,
            int[] counts) throws Exception {
        List<Coord3dDouble> line = new ArrayList<Coord3dDouble>();
        Coord3dDouble position = from;
        double[] d = direction.clone();
        double length = 0;
        int gaps = 0;
        while (length < params._lengthMax && !detector.monitorStopOrCancel()) {
            double reach = params._stepLength * (gaps + 1);
            Coord3dDouble guess = new Coord3dDouble(position.getX() + d[0] * reach, position.getY() + d[1] * reach, position.getZ());
            List<CloudPoint> slab = new ArrayList<CloudPoint>();
            for (CloudPoint p : points(detector, params, guess, params._stepLength, params._searchWidth, params._heightTolerance * (gaps + 1))) {
                double dx = p.getX() - guess.getX(), dy = p.getY() - guess.getY();
                double along = dx * d[0] + dy * d[1];
                double across = -dx * d[1] + dy * d[0];
                if (Math.abs(along) <= 0.5 * params._stepLength && Math.abs(across) <= params._searchWidth)
                    slab.add(p);
            }
            counts[1]++;
            Coord3dDouble next = top(slab);
            if (next == null) {
                if (++gaps > params._gapsMax)
                    break;
                continue;
            }
            counts[0]++;
            gaps = 0;
            double[] step = unit(next.getX() - position.getX(), next.getY() - position.getY());
            if (step != null) {
                /* The direction follows the ridge, smoothed with the previous one. */
                double[] smooth = unit(d[0] + step[0], d[1] + step[1]);
                if (smooth != null)
                    d = smooth;
            }
            length += Math.hypot(next.getX() - position.getX(), next.getY() - position.getY());
            line.add(next);
            position = next;
        }
        return line;
    }

    /* The points in a box around a position (detector CRS). */
    private static List<CloudPoint> points(StandardDetector detector, Params params, Coord3dDouble c, double halfX, double halfY, double halfZ) {
        double half = Math.max(halfX, halfY);
        SpatialBounds bounds = SpatialBounds.fromXYZ(c.getX() - half, c.getY() - half, c.getZ() - halfZ, c.getX() + half, c.getY() + half,
                c.getZ() + halfZ);
        List<CloudPoint> points = PointCloudUtils.getCloudPointsBounds3D(detector.pointCloud, detector.POINTCLOUD_CRS, detector.DETECTOR_CRS,
                bounds, 0.01, params.classificationInclude, params.classificationExclude);
        return points != null ? points : new ArrayList<CloudPoint>();
    }

    /* The mean of the highest points, or null for none. */
    private static Coord3dDouble top(List<CloudPoint> points) {
        double max = Double.NEGATIVE_INFINITY;
        for (CloudPoint p : points)
            max = Math.max(max, p.getZ());
        double x = 0, y = 0, z = 0;
        int n = 0;
        for (CloudPoint p : points)
            if (p.getZ() >= max - TOP_BAND) {
                x += p.getX();
                y += p.getY();
                z += p.getZ();
                n++;
            }
        return n == 0 ? null : new Coord3dDouble(x / n, y / n, z / n);
    }

    /* The direction in plan along which the top points around a position spread most. */
    private static double[] topDirection(List<CloudPoint> points, Coord3dDouble top) {
        double sxx = 0, syy = 0, sxy = 0;
        int n = 0;
        for (CloudPoint p : points)
            if (p.getZ() >= top.getZ() - 2 * TOP_BAND) {
                double x = p.getX() - top.getX(), y = p.getY() - top.getY();
                sxx += x * x;
                syy += y * y;
                sxy += x * y;
                n++;
            }
        if (n < 2)
            return null;
        double angle = 0.5 * Math.atan2(2 * sxy, sxx - syy);
        return new double[] { Math.cos(angle), Math.sin(angle) };
    }

    /* A unit vector, or null for a zero one. */
    private static double[] unit(double x, double y) {
        double l = Math.hypot(x, y);
        return l == 0 ? null : new double[] { x / l, y / l };
    }
}
