package com.torvibex.app.ext.feature_detection.contour_lines;

import com.torvibex.app.ext.feature_detection.detection.FileUtils;
import com.torvibex.app.ext.feature_detection.detection.PointCloudUtils;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.tool.message.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Traces contour lines on the terrain of a point cloud: the lowest point of each grid cell gives
 * the terrain height there, and the lines of equal height are traced on that grid (marching
 * squares) at every multiple of the interval. The lines are written, in the point cloud CRS, with
 * their height as attribute.
 */
public class Detector {

    private final ContourLinesDetector detector;
    /* The grid nodes of the last run, for the intermediate results. */
    private final List<Coord3dDouble> gridNodes = new ArrayList<Coord3dDouble>();
    /* The lines of the last run, in the detector CRS. */
    private final List<SpatialLine> lines = new ArrayList<SpatialLine>();
    private final List<Double> heights = new ArrayList<Double>();

    public Detector(ContourLinesDetector detector) {
        this.detector = detector;
    }

    /** @return the contour lines of the last run, in the detector CRS */
    public List<SpatialLine> getLines() {
        return lines;
    }

    /** @return the heights of the contour lines of the last run, in line order */
    public List<Double> getHeights() {
        return heights;
    }

    /**
     * Adds the terrain grid nodes of the last run.
     * @param points receives the nodes (detector CRS)
     */
    public void getIntermediateResults(ArrayList<SpatialPoint> points) {
        for (Coord3dDouble c : gridNodes)
            points.add(SpatialPoint.create(CoordinateModel.CM_3D, c));
    }

    /**
     * Traces the contour lines of the current point cloud and writes them to the target folder.
     * @return the number of lines, or -1 when the point cloud has no points or no target is set
     * @throws Exception when the point cloud cannot be read
     */
    public int createContourLines() throws Exception {
        Params params = detector.params;
        lines.clear();
        heights.clear();
        gridNodes.clear();
        detector.startNewTaskMonitor("Creating contour lines");

        /* Step. The points, in the detector CRS. */
        SpatialBounds bounds = detector.pointCloud.getPointBounds();
        bounds.transformCRS(detector.POINTCLOUD_CRS, detector.DETECTOR_CRS);
        List<Coord3dDouble> points = PointCloudUtils.getCoordinatesBounds2D(detector.pointCloud, detector.POINTCLOUD_CRS,
                detector.DETECTOR_CRS, bounds, 0.0, params._classificationInclude, params._classificationExclude);
        if (points == null || points.isEmpty()) {
            Message.print(ContourLinesDetector.MODULE, "No points in the point cloud.");
            return -1;
        }
        detector.updateMonitorTo(0.3);

        /* Step. The lowest height of each cell. */
        double cell = params._cellSize;
        SpatialBounds b = new SpatialBounds();
        for (Coord3dDouble c : points)
            b.addCoordinate(c);
        int nx = (int) Math.floor(b.getSizeX() / cell) + 1;
        int ny = (int) Math.floor(b.getSizeY() / cell) + 1;
        double[][] z = new double[ny][nx];
        for (double[] row : z)
            java.util.Arrays.fill(row, Double.NaN);
        for (Coord3dDouble c : points) {
            int ix = (int) ((c.getX() - b.getMinX()) / cell);
            int iy = (int) ((c.getY() - b.getMinY()) / cell);
            if (Double.isNaN(z[iy][ix]) || c.getZ() < z[iy][ix])
                z[iy][ix] = c.getZ();
        }
        double minZ = Double.POSITIVE_INFINITY, maxZ = Double.NEGATIVE_INFINITY;
        for (int iy = 0; iy < ny; iy++)
            for (int ix = 0; ix < nx; ix++)
                if (!Double.isNaN(z[iy][ix])) {
                    gridNodes.add(new Coord3dDouble(x(b, ix, cell), y(b, iy, cell), z[iy][ix]));
                    minZ = Math.min(minZ, z[iy][ix]);
                    maxZ = Math.max(maxZ, z[iy][ix]);
                }
        detector.updateMonitorTo(0.5);

        /* Step. The lines at each level. */
        double interval = params._interval;
        for (double level = Math.ceil(minZ / interval) * interval; level <= maxZ && !detector.monitorStopOrCancel(); level += interval) {
            for (List<double[]> chain : join(segments(z, b, cell, level))) {
                SPath path = new SPath(CoordinateModel.CM_3D);
                path.moveTo(CoordinateModel.CM_3D.createXYZ(chain.get(0)[0], chain.get(0)[1], level));
                for (int i = 1; i < chain.size(); i++)
                    path.lineTo(CoordinateModel.CM_3D.createXYZ(chain.get(i)[0], chain.get(i)[1], level));
                lines.add(new SpatialLine(path));
                heights.add(level);
            }
        }
        Message.print(ContourLinesDetector.MODULE, "Created " + lines.size() + " contour lines.");
        detector.updateMonitorTo(0.9);

        /* Step. Write them. */
        if (params._targetDirPath == null) {
            Message.print(ContourLinesDetector.MODULE, "No target folder given, the contour lines are not written.");
            detector.finishTaskMonitorFinal();
            return -1;
        }
        new File(params._targetDirPath).mkdirs();
        String path = new File(params._targetDirPath, params._targetFileName).getAbsolutePath();
        FileUtils.createOVFFile(getModel(), path, detector.DETECTOR_CRS, detector.POINTCLOUD_CRS);
        detector.finishTaskMonitorFinal();
        return lines.size();
    }

    /* The model of the lines, with their heights. */
    private Model getModel() {
        AttributeSetDefinition set = new AttributeSetDefinition(1, "Attributes");
        set.add(new AttributeDefinition("Height", null, 7, null));
        Model model = Model.create(ModelDefinition.create(1L, "Contour lines", CoordinateModel.CM_3D, 5, ModelDefinition.LINE,
                new AttributeSetDefinition[] { set }));
        for (int i = 0; i < lines.size(); i++)
            model.addObject(SpatialInformationObject.create(i + 1, lines.get(i),
                    AttributeSet.create(set, 1L, new Object[] { heights.get(i) }, true)), false);
        return model;
    }

    private static double x(SpatialBounds b, int ix, double cell) {
        return b.getMinX() + (ix + 0.5) * cell;
    }

    private static double y(SpatialBounds b, int iy, double cell) {
        return b.getMinY() + (iy + 0.5) * cell;
    }

    /* The crossing segments of a level in each grid square (marching squares). */
    private static List<double[][]> segments(double[][] z, SpatialBounds b, double cell, double level) {
        List<double[][]> segments = new ArrayList<double[][]>();
        for (int iy = 0; iy + 1 < z.length; iy++)
            for (int ix = 0; ix + 1 < z[iy].length; ix++) {
                double[] v = { z[iy][ix], z[iy][ix + 1], z[iy + 1][ix + 1], z[iy + 1][ix] };
                double[][] p = { { x(b, ix, cell), y(b, iy, cell) }, { x(b, ix + 1, cell), y(b, iy, cell) },
                        { x(b, ix + 1, cell), y(b, iy + 1, cell) }, { x(b, ix, cell), y(b, iy + 1, cell) } };
                if (Double.isNaN(v[0]) || Double.isNaN(v[1]) || Double.isNaN(v[2]) || Double.isNaN(v[3]))
                    continue;
                /* Crossings on the four edges of the square. */
                List<double[]> crossings = new ArrayList<double[]>(4);
                for (int e = 0; e < 4; e++) {
                    double a = v[e], c = v[(e + 1) % 4];
                    if ((a < level) != (c < level)) {
                        double t = (level - a) / (c - a);
                        crossings.add(new double[] { p[e][0] + t * (p[(e + 1) % 4][0] - p[e][0]), p[e][1] + t * (p[(e + 1) % 4][1] - p[e][1]) });
                    }
                }
                if (crossings.size() == 2)
                    segments.add(new double[][] { crossings.get(0), crossings.get(1) });
                else if (crossings.size() == 4) {
                    segments.add(new double[][] { crossings.get(0), crossings.get(1) });
                    segments.add(new double[][] { crossings.get(2), crossings.get(3) });
                }
            }
        return segments;
    }

    /* Segments joined at shared ends into chains. */
    private static List<List<double[]>> join(List<double[][]> segments) {
        Map<String, List<Integer>> byEnd = new HashMap<String, List<Integer>>();
        for (int i = 0; i < segments.size(); i++)
            for (double[] end : segments.get(i))
                byEnd.computeIfAbsent(key(end), k -> new ArrayList<Integer>()).add(i);
        boolean[] used = new boolean[segments.size()];
        List<List<double[]>> chains = new ArrayList<List<double[]>>();
        for (int i = 0; i < segments.size(); i++) {
            if (used[i])
                continue;
            used[i] = true;
            LinkedList<double[]> chain = new LinkedList<double[]>();
            chain.add(segments.get(i)[0]);
            chain.add(segments.get(i)[1]);
            /* Grow at the end, then at the start. */
            for (int side = 0; side < 2; side++) {
                boolean grown = true;
                while (grown) {
                    grown = false;
                    double[] end = side == 0 ? chain.getLast() : chain.getFirst();
                    for (int j : byEnd.getOrDefault(key(end), new ArrayList<Integer>())) {
                        if (used[j])
                            continue;
                        used[j] = true;
                        double[] other = key(segments.get(j)[0]).equals(key(end)) ? segments.get(j)[1] : segments.get(j)[0];
                        if (side == 0)
                            chain.addLast(other);
                        else
                            chain.addFirst(other);
                        grown = true;
                        break;
                    }
                }
            }
            chains.add(chain);
        }
        return chains;
    }

    private static String key(double[] p) {
        return Math.round(p[0] * 1e6) + ":" + Math.round(p[1] * 1e6);
    }
}
