package com.torvibex.app.ext.feature_detection.reflectors;

import com.torvibex.app.ext.feature_detection.detection.DetectionFeature;
import com.torvibex.app.ext.feature_detection.detection.FileUtils;
import com.torvibex.app.ext.feature_detection.detection.PointCloudUtils;
import com.torvibex.app.ext.feature_detection.math_tools.Clustering;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.tool.message.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Finds the reflectors along lines (road edge lines): the bright points that lie at a reflector
 * offset left or right of a line. Bright means an intensity above a percentile of the intensities
 * of the points along the line. The bright points are clustered in plan; each cluster with enough
 * points is a reflector. The reflectors are written to "reflectors.ovf" in the target directory.
 */
public class Detector {

    /** The name of the result file in the target directory. */
    public static final String RESULT_FILE = "reflectors.ovf";

    private final ReflectorDetector rd;

    /** The reflectors found in the current run, over every data set. */
    private final List<Reflector> reflectors = new ArrayList<>();

    /**
     * @param rd the detector with the parameters, the point cloud and the results
     */
    public Detector(ReflectorDetector rd) {
        this.rd = rd;
    }

    /**
     * Finds the reflectors along the lines in the point cloud the detector has open, writes them
     * and leaves the message about the test coordinate in the response map.
     */
    protected void detectReflectorsMDOT() {
        Params params = rd.params;
        List<SpatialLine> lines = readLines();
        if (lines.isEmpty()) {
            TestMessages.put(TestMessages.noLines(), rd.responseParameters);
            return;
        }
        rd.startNewTaskMonitor("Detecting reflectors...");
        int candidatesNearTest = 0;
        Coord3dDouble test = getTestCoordinate();
        for (int l = 0; l < lines.size(); l++) {
            if (rd.monitorStopOrCancel()) return;
            rd.updateMonitorTo(l / (double) lines.size());
            Coordinate[] vertices = lines.get(l).getPath().listCoordinates();
            List<CloudPoint> bright = new ArrayList<>();
            List<double[]> offsets = new ArrayList<>();
            collectBrightPoints(vertices, bright, offsets);
            if (test != null) {
                for (CloudPoint p : bright) {
                    if (CoordinateUtils.distance2D(p.getCoordinate(), test) < 1.0) candidatesNearTest++;
                }
            }
            addReflectors(bright, offsets);
        }
        Message.print(ReflectorDetector.MODULE, "Reflectors found: " + reflectors.size());
        writeResults();
        if (test != null) reportTest(test, candidatesNearTest);
    }

    /* The lines in the detector CRS. */
    private List<SpatialLine> readLines() {
        List<SpatialLine> result = new ArrayList<>();
        String path = rd.params._linesPath;
        if (path == null) return result;
        try {
            String crs = FileUtils.getFileCRS(path);
            for (SpatialLine line : FileUtils.getLines(ReflectorDetector.MODULE, path)) {
                result.add(line.transformCRS(crs, rd.DETECTOR_CRS));
            }
        } catch (Exception e) {
            Message.printError(ReflectorDetector.MODULE, e, "Cannot read the lines '" + path + "'");
        }
        return result;
    }

    /*
     * The points at a reflector offset from the line that are brighter than the percentile of the
     * corridor, each with {signed offset (left positive), segment index}.
     */
    private void collectBrightPoints(Coordinate[] vertices, List<CloudPoint> bright, List<double[]> offsets) {
        Params params = rd.params;
        double reach = Math.max(params._leftMax, params._rightMax);
        List<CloudPoint> corridor = new ArrayList<>();
        List<double[]> corridorOffsets = new ArrayList<>();
        for (int i = 1; i < vertices.length; i++) {
            if (rd.monitorStopOrCancel()) return;
            Coordinate a = vertices[i - 1], b = vertices[i];
            double dx = b.getX() - a.getX(), dy = b.getY() - a.getY();
            double length = Math.hypot(dx, dy);
            if (length == 0) continue;
            SpatialBounds bounds = new SpatialBounds();
            bounds.addXYZ(Math.min(a.getX(), b.getX()) - reach, Math.min(a.getY(), b.getY()) - reach, 0);
            bounds.addXYZ(Math.max(a.getX(), b.getX()) + reach, Math.max(a.getY(), b.getY()) + reach, 0);
            List<CloudPoint> points = PointCloudUtils.getCloudPointsBounds2D(rd.pointCloud, rd.POINTCLOUD_CRS, rd.DETECTOR_CRS,
                    bounds, 0.0, params.classificationInclude, params.classificationExclude);
            if (points == null) continue;
            for (CloudPoint p : points) {
                double t = ((p.getX() - a.getX()) * dx + (p.getY() - a.getY()) * dy) / length;
                if (t < 0 || t >= length) continue;
                /* Left of the line is a positive cross product. */
                double offset = (dx * (p.getY() - a.getY()) - dy * (p.getX() - a.getX())) / length;
                if (Math.abs(offset) > reach) continue;
                corridor.add(p);
                corridorOffsets.add(new double[] {offset, i});
            }
        }
        if (corridor.isEmpty()) return;
        int[] intensities = new int[corridor.size()];
        for (int i = 0; i < intensities.length; i++) intensities[i] = corridor.get(i).getIntensity();
        Arrays.sort(intensities);
        int threshold = intensities[Math.min(intensities.length - 1, (int) Math.floor(params._intensityPercentile * intensities.length))];
        for (int i = 0; i < corridor.size(); i++) {
            CloudPoint p = corridor.get(i);
            double offset = corridorOffsets.get(i)[0];
            boolean left = offset >= params._leftMin && offset <= params._leftMax;
            boolean right = -offset >= params._rightMin && -offset <= params._rightMax;
            if ((left || right) && p.getIntensity() >= threshold && p.getIntensity() > intensities[0]) {
                bright.add(p);
                offsets.add(corridorOffsets.get(i));
            }
        }
    }

    /* Clusters the bright points into reflectors. */
    private void addReflectors(List<CloudPoint> bright, List<double[]> offsets) {
        if (bright.isEmpty()) return;
        List<List<CloudPoint>> clusters = Clustering.getClustersPoints2D(bright, rd.params._clusterDistance, rd.params._minPoints,
                rd.getProgressMonitor());
        if (clusters == null) return;
        for (List<CloudPoint> cluster : clusters) {
            if (cluster.size() < rd.params._minPoints) continue;
            double x = 0, y = 0, z = 0, intensity = 0, offset = 0;
            for (CloudPoint p : cluster) {
                x += p.getX();
                y += p.getY();
                z += p.getZ();
                intensity += p.getIntensity();
                offset += offsets.get(bright.indexOf(p))[0];
            }
            int n = cluster.size();
            offset /= n;
            Reflector reflector = new Reflector(new Coord3dDouble(x / n, y / n, z / n), offset >= 0 ? Reflector.LEFT : Reflector.RIGHT,
                    Math.abs(offset), intensity / n, n);
            reflector.setFeatureID(reflectors.size() + 1);
            reflectors.add(reflector);
            rd.intermediateResults.add(SpatialPoint.create(CoordinateModel.CM_3D, reflector.getPosition().copy()));
        }
    }

    /* Writes the reflectors of the run to the target directory. */
    private void writeResults() {
        String dir = rd.params._targetDirPath;
        if (dir == null || reflectors.isEmpty()) return;
        new File(dir).mkdirs();
        List<DetectedFeature> features = new ArrayList<>();
        for (Reflector r : reflectors) features.add(r.getFeature(rd.DETECTOR_CRS, rd.POINTCLOUD_CRS, DetectionFeature.MODEL_TYPE_ATTRIBUTES));
        FileUtils.printFeatures(features, Reflector.getModel(DetectionFeature.MODEL_TYPE_ATTRIBUTES), new File(dir, RESULT_FILE).getPath(),
                rd.POINTCLOUD_CRS, null);
    }

    /* The test coordinate in the detector CRS, or null. */
    private Coord3dDouble getTestCoordinate() {
        Params params = rd.params;
        if (params._testCoordinate == null) return null;
        String crs = params._testCoordinateCRS != null ? params._testCoordinateCRS : rd.POINTCLOUD_CRS;
        return CRSTransform.transformCoordinate(params._testCoordinate, crs, rd.DETECTOR_CRS);
    }

    /* Leaves the message about the test coordinate in the response map. */
    private void reportTest(Coord3dDouble test, int candidates) {
        Reflector nearest = null;
        double distance = Double.MAX_VALUE;
        for (Reflector r : reflectors) {
            double d = CoordinateUtils.distance2D(r.getPosition(), test);
            if (d < distance) {
                distance = d;
                nearest = r;
            }
        }
        if (nearest != null && distance < 1.0) TestMessages.put(TestMessages.found(distance, nearest.getSide()), rd.responseParameters);
        else TestMessages.put(TestMessages.notFound(candidates, rd.params._minPoints), rd.responseParameters);
    }
}
