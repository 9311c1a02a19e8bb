package com.torvibex.orbitx.pointcloud.tool.clearance;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.pointcloud.formula.AttributeFormula;
import com.torvibex.orbitx.pointcloud.model.AttributeValue;
import com.torvibex.orbitx.pointcloud.model.BlockIndex;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointAttribute;
import com.torvibex.orbitx.pointcloud.model.PointCloudReader;
import com.torvibex.orbitx.pointcloud.model.PointCloudReaderMR;
import com.torvibex.orbitx.pointcloud.model.ReadRequest;
import com.torvibex.orbitx.pointcloud.model.TileIndex;
import com.torvibex.orbitx.pointcloud.util.CloudPointList;
import com.torvibex.orbitx.pointcloud.util.StandardReaders;
import com.torvibex.tool.message.Message;

import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Checks the clearance of trajectories through a point cloud. The clearance shape is a profile
 * across the trajectory: x is the horizontal offset to the right of the driving direction and y the
 * height above the trajectory (meters). Each point near a trajectory segment is placed in that
 * profile: inside the shape (or on its outline) it is a hit ("Hit"), within the near-hit margin of the shape a near hit
 * ("Near"), within the watch-list margin on the watch list ("Watch"). With cut bottom, points
 * below the shape are ignored. Points of a type are grouped in clearance objects by proximity
 * (0.5 m); groups with fewer than the minimum points are dropped. When a result directory is given,
 * a selection file of the found points is written there for an OPC point cloud.
 */
public final class ClearanceChecker {

    /** Grouping distance of points in one object (meters). */
    private static final double GROUP_DISTANCE = 0.5;

    /** Quantum of positions when matching points (1 mm). */
    private static final double POSITION_QUANTUM = 0.001;

    /** Distance to the profile outline within which a point lies on it (meters). */
    private static final double ON_OUTLINE = 1.0e-6;

    /** The selection attribute of the result files. */
    private static final PointAttribute SELECTION = new PointAttribute("Selection", "", 1, AttributeValue.FALSE);

    private final String pointCloudName;
    private final SPath[] trajectories;
    private final String metricCRS;
    private final String pointCloudCRS;
    private final SPath shape;
    private final boolean hitEnabled;
    private final boolean nearHitEnabled;
    private final boolean watchListEnabled;
    private final boolean cutBottom;
    private final double marginNearHits;
    private final double marginWatchList;
    private final JProgressBar progressBar;
    private final double passFactorX;
    private final double passFactorY;
    private final double passFactorZ;
    private final int minimumPoints;
    private final String hitDirectory;
    private final String nearHitDirectory;
    private final String watchListDirectory;
    private final String defaultClassification;

    private final ArrayList<ClearanceObject> hits;
    private final ArrayList<ClearanceObject> nearHits;
    private final ArrayList<ClearanceObject> watchList;

    private volatile boolean stopRequested;

    /**
     * Creates the checker.
     *
     * @param pointCloudName The point cloud file.
     * @param trajectories The trajectories (in the metric CRS).
     * @param metricCRS The metric CRS of the trajectories and the shape.
     * @param pointCloudCRS The CRS of the point cloud.
     * @param shape The clearance profile.
     * @param hitEnabled Find hits.
     * @param nearHitEnabled Find near hits.
     * @param watchListEnabled Find watch-list points.
     * @param cutBottom Ignore points below the shape.
     * @param marginNearHits Near-hit margin (meters).
     * @param marginWatchList Watch-list margin (meters).
     * @param progressBar Progress bar to update, or null.
     * @param passFactorX Point cloud units per meter along X (for the search box).
     * @param passFactorY Point cloud units per meter along Y.
     * @param passFactorZ Point cloud units per meter along Z.
     * @param minimumPoints Fewest points of a clearance object.
     * @param hitDirectory Directory for the hit selection file, or null.
     * @param nearHitDirectory Directory for the near-hit selection file, or null.
     * @param watchListDirectory Directory for the watch-list selection file, or null.
     * @param defaultClassification The classification given to found objects.
     */
    public ClearanceChecker(String pointCloudName, SPath[] trajectories, String metricCRS, String pointCloudCRS,
                            SPath shape, boolean hitEnabled, boolean nearHitEnabled, boolean watchListEnabled,
                            boolean cutBottom, double marginNearHits, double marginWatchList, JProgressBar progressBar,
                            double passFactorX, double passFactorY, double passFactorZ, int minimumPoints,
                            String hitDirectory, String nearHitDirectory, String watchListDirectory,
                            String defaultClassification) {
        this.pointCloudName = pointCloudName;
        this.trajectories = trajectories;
        this.metricCRS = metricCRS;
        this.pointCloudCRS = pointCloudCRS;
        this.shape = shape;
        this.hitEnabled = hitEnabled;
        this.nearHitEnabled = nearHitEnabled;
        this.watchListEnabled = watchListEnabled;
        this.cutBottom = cutBottom;
        this.marginNearHits = marginNearHits;
        this.marginWatchList = marginWatchList;
        this.progressBar = progressBar;
        this.passFactorX = passFactorX;
        this.passFactorY = passFactorY;
        this.passFactorZ = passFactorZ;
        this.minimumPoints = minimumPoints;
        this.hitDirectory = hitDirectory;
        this.nearHitDirectory = nearHitDirectory;
        this.watchListDirectory = watchListDirectory;
        this.defaultClassification = defaultClassification;
        this.hits = new ArrayList<ClearanceObject>();
        this.nearHits = new ArrayList<ClearanceObject>();
        this.watchList = new ArrayList<ClearanceObject>();
    }

    /** The hit objects found so far. */
    public ArrayList<ClearanceObject> getClearanceObjectsHit() {
        synchronized (hits) {
            return new ArrayList<ClearanceObject>(hits);
        }
    }

    /** The near-hit objects found so far. */
    public ArrayList<ClearanceObject> getClearanceObjectsNearHit() {
        synchronized (nearHits) {
            return new ArrayList<ClearanceObject>(nearHits);
        }
    }

    /** The watch-list objects found so far. */
    public ArrayList<ClearanceObject> getClearanceObjectsWatchList() {
        synchronized (watchList) {
            return new ArrayList<ClearanceObject>(watchList);
        }
    }

    /** Asks a running check to stop after the current trajectory segment. */
    public void requestStop() {
        stopRequested = true;
    }

    /** True if the check was asked to stop. */
    public boolean stop() {
        return stopRequested;
    }

    /** Runs the check (in the calling thread). */
    public void startClearanceChecker() throws Exception {
        PointCloudReader reader = StandardReaders.getReader(pointCloudName);
        try {
            run(reader);
        } finally {
            reader.close();
        }
    }

    private void run(PointCloudReader reader) throws Exception {
        CRSTransform toMetric = CRSTransform.createIfNeeded(pointCloudCRS, metricCRS);
        ArrayList<double[]> shapeEdges = flatten(shape);
        java.awt.geom.Rectangle2D shapeBounds = shape.getBounds2D();
        double margin = Math.max(nearHitEnabled ? marginNearHits : 0, watchListEnabled ? marginWatchList : 0);
        double reach = Math.max(Math.max(Math.abs(shapeBounds.getMinX()), Math.abs(shapeBounds.getMaxX())),
                                Math.max(Math.abs(shapeBounds.getMinY()), Math.abs(shapeBounds.getMaxY()))) + margin;

        // The segments of all trajectories.
        ArrayList<Coordinate[]> segments = new ArrayList<Coordinate[]>();
        for (SPath trajectory : trajectories) {
            for (SPart part : trajectory.listParts()) {
                Coordinate[] c = part.listCoordinates();
                for (int i = 0; i + 1 < c.length; i++) segments.add(new Coordinate[] { c[i], c[i + 1] });
            }
        }
        progress(0, segments.size());

        // The found points of each type, and the points seen (by position).
        HashMap<String, ArrayList<CloudPoint>> found = new HashMap<String, ArrayList<CloudPoint>>();
        HashMap<String, HashMap<CloudPoint, Double>> distances = new HashMap<String, HashMap<CloudPoint, Double>>();
        for (String type : new String[] { "Hit", "Near", "Watch" }) {
            found.put(type, new ArrayList<CloudPoint>());
            distances.put(type, new HashMap<CloudPoint, Double>());
        }
        HashSet<String> seen = new HashSet<String>();
        Coord3dDouble metric = new Coord3dDouble(0, 0, 0);
        ReadRequest request = ReadRequest.getGeometryAndAttributes();

        for (int s = 0; s < segments.size() && !stopRequested; s++) {
            Coordinate p0 = segments.get(s)[0];
            Coordinate p1 = segments.get(s)[1];
            double dx = p1.getX() - p0.getX();
            double dy = p1.getY() - p0.getY();
            double length = Math.sqrt(dx * dx + dy * dy);
            if (length == 0) continue;
            double ux = dx / length;
            double uy = dy / length;

            // The tiles around the segment (box in the metric CRS, widened in point cloud units).
            SpatialBounds box = SpatialBounds.fromXYZ(Math.min(p0.getX(), p1.getX()) - reach,
                    Math.min(p0.getY(), p1.getY()) - reach, Math.min(p0.getZ(), p1.getZ()) - reach,
                    Math.max(p0.getX(), p1.getX()) + reach, Math.max(p0.getY(), p1.getY()) + reach,
                    Math.max(p0.getZ(), p1.getZ()) + reach);
            TileIndex[] tiles = reader.getTileIndexesBox3D(pointCloudCRS, metricCRS, box, 0);
            CloudPointList points = new CloudPointList(null);
            for (TileIndex tile : tiles) reader.readTilePoints(tile, request, points);

            for (CloudPoint p : points.getList()) {
                metric.setX(p.getX());
                metric.setY(p.getY());
                metric.setZ(p.getZ());
                if (toMetric != null) toMetric.transformTo(metric, metric);
                double rx = metric.getX() - p0.getX();
                double ry = metric.getY() - p0.getY();
                double along = (rx * ux + ry * uy) / length;
                if (along < 0 || along >= 1) continue;
                double lateral = rx * uy - ry * ux;
                double height = metric.getZ() - (p0.getZ() + along * (p1.getZ() - p0.getZ()));
                if (cutBottom && height < shapeBounds.getMinY()) continue;

                // Points on the outline count as inside.
                String type;
                double distance = shape.contains(lateral, height) ? 0.0 : distanceToEdges(shapeEdges, lateral, height);
                if (distance <= ON_OUTLINE) {
                    distance = 0.0;
                    type = hitEnabled ? "Hit" : null;
                } else {
                    if (nearHitEnabled && distance <= marginNearHits) type = "Near";
                    else if (watchListEnabled && distance <= marginWatchList) type = "Watch";
                    else type = null;
                }
                if (type == null || !seen.add(positionKey(p))) continue;
                CloudPoint copy = p.copy();
                found.get(type).add(copy);
                distances.get(type).put(copy, distance);
            }
            progress(s + 1, segments.size());
            if (s % 100 == 0) {
                Message.print("ClearanceChecker", "Checked " + (s + 1) + " of " + segments.size() + " segments");
            }
        }

        // Group the points of each enabled type.
        group("Hit", found.get("Hit"), distances.get("Hit"), hits);
        group("Near", found.get("Near"), distances.get("Near"), nearHits);
        group("Watch", found.get("Watch"), distances.get("Watch"), watchList);
        Message.print("ClearanceChecker", "Found " + hits.size() + " hits, " + nearHits.size() + " near hits, "
                      + watchList.size() + " watch-list objects (stopped? " + stopRequested + ")");

        // Selection files of the found points.
        if (!stopRequested && reader instanceof PointCloudReaderMR) {
            writeSelection(hitDirectory, "hits.ops", hits);
            writeSelection(nearHitDirectory, "near_hits.ops", nearHits);
            writeSelection(watchListDirectory, "watch_list.ops", watchList);
        }
    }

    /* The line segments {x0,y0,x1,y1} of the shape outline. */
    private static ArrayList<double[]> flatten(SPath path) {
        ArrayList<double[]> edges = new ArrayList<double[]>();
        double[] c = new double[6];
        double x0 = 0, y0 = 0, sx = 0, sy = 0;
        for (PathIterator it = path.getPathIterator(new AffineTransform(), 0.01); !it.isDone(); it.next()) {
            int t = it.currentSegment(c);
            if (t == PathIterator.SEG_MOVETO) {
                x0 = sx = c[0];
                y0 = sy = c[1];
            } else if (t == PathIterator.SEG_LINETO) {
                edges.add(new double[] { x0, y0, c[0], c[1] });
                x0 = c[0];
                y0 = c[1];
            } else if (t == PathIterator.SEG_CLOSE) {
                edges.add(new double[] { x0, y0, sx, sy });
                x0 = sx;
                y0 = sy;
            }
        }
        return edges;
    }

    private static double distanceToEdges(ArrayList<double[]> edges, double x, double y) {
        double best = Double.MAX_VALUE;
        for (double[] e : edges) best = Math.min(best, Line2D.ptSegDist(e[0], e[1], e[2], e[3], x, y));
        return best;
    }

    /* A key of a point position, quantized to a millimeter. */
    private static String positionKey(CloudPoint p) {
        return Math.round(p.getX() / POSITION_QUANTUM) + "," + Math.round(p.getY() / POSITION_QUANTUM) + ","
               + Math.round(p.getZ() / POSITION_QUANTUM);
    }

    /* Groups points that lie within the grouping distance of each other into objects. */
    private void group(String type, ArrayList<CloudPoint> points, HashMap<CloudPoint, Double> distances,
                       ArrayList<ClearanceObject> result) {
        // Union of points in the same or neighbouring cells of a grid of the grouping distance.
        double cx = GROUP_DISTANCE * passFactorX;
        double cy = GROUP_DISTANCE * passFactorY;
        double cz = GROUP_DISTANCE * passFactorZ;
        HashMap<String, Integer> cells = new HashMap<String, Integer>();
        int[] parent = new int[points.size()];
        for (int i = 0; i < parent.length; i++) parent[i] = i;
        for (int i = 0; i < points.size(); i++) {
            CloudPoint p = points.get(i);
            long ix = (long) Math.floor(p.getX() / cx);
            long iy = (long) Math.floor(p.getY() / cy);
            long iz = (long) Math.floor(p.getZ() / cz);
            for (int a = -1; a <= 1; a++) {
                for (int b = -1; b <= 1; b++) {
                    for (int c = -1; c <= 1; c++) {
                        Integer other = cells.get((ix + a) + "," + (iy + b) + "," + (iz + c));
                        if (other != null) union(parent, i, other);
                    }
                }
            }
            cells.put(ix + "," + iy + "," + iz, i);
        }
        HashMap<Integer, ClearanceObject> objects = new HashMap<Integer, ClearanceObject>();
        ArrayList<ClearanceObject> ordered = new ArrayList<ClearanceObject>();
        for (int i = 0; i < points.size(); i++) {
            int root = find(parent, i);
            ClearanceObject o = objects.get(root);
            if (o == null) {
                o = new ClearanceObject(type);
                o.setDistance(Double.MAX_VALUE);
                objects.put(root, o);
                ordered.add(o);
            }
            o.add(points.get(i));
            o.setDistance(Math.min(o.getDistance(), distances.get(points.get(i))));
        }
        synchronized (result) {
            result.clear();
            int n = 0;
            for (ClearanceObject o : ordered) {
                if (o.getList().size() < minimumPoints) continue;
                n++;
                o.setNumber("" + n);
                o.setSequence(type + "_" + n);
                o.setStatus("New");
                o.setClassification(defaultClassification);
                o.setCRS(pointCloudCRS);
                result.add(o);
            }
        }
    }

    private static int find(int[] parent, int i) {
        while (parent[i] != i) {
            parent[i] = parent[parent[i]];
            i = parent[i];
        }
        return i;
    }

    private static void union(int[] parent, int a, int b) {
        parent[find(parent, a)] = find(parent, b);
    }

    private void progress(final int value, final int maximum) {
        if (progressBar == null) return;
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                progressBar.setMaximum(maximum);
                progressBar.setValue(value);
            }
        });
    }

    /* Writes a selection file of the points of the objects. */
    private void writeSelection(String directory, String name, ArrayList<ClearanceObject> objects) throws Exception {
        if (directory == null || objects.isEmpty()) return;
        final HashSet<String> keys = new HashSet<String>();
        for (ClearanceObject o : objects) {
            for (CloudPoint p : o.getList()) keys.add(positionKey(p));
        }
        AttributeFormula formula = new AttributeFormula() {
            @Override
            public PointAttribute getFormulaAttribute() { return SELECTION; }

            @Override
            public AttributeValue getDefaultAttributeValue() { return FALSE; }

            @Override
            public void prepareFor(PointCloudReaderMR reader, int level) {
                Message.print("ClearanceChecker", "Selecting found points on level " + level);
            }

            @Override
            public boolean needsGeometry() { return true; }

            @Override
            public boolean needsAttribute(int attributeIndex, PointAttribute readAttribute) { return false; }

            @Override
            public boolean isDefaultBlock(BlockIndex blockIndex) { return false; }

            @Override
            public boolean isDefaultTile(BlockIndex blockIndex, TileIndex tileIndex) { return false; }

            @Override
            public void getFormulaValue(BlockIndex blockIndex, TileIndex tileIndex, CloudPoint point, AttributeValue value) {
                value.setBoolean(keys.contains(positionKey(point)));
            }
        };
        String path = new File(directory, name).getPath();
        OPCFile.createSelectionFile(pointCloudName, path, SELECTION, formula, null);
        Message.print("ClearanceChecker", "Written selection '" + path + "'");
    }
}
