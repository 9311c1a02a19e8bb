package com.torvibex.app.ext.feature_detection.surface;

import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OPlane3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.PlaneFinder;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.tool.message.Message;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Finds the flat surface a point lies on (a road, a floor, a wall): the points around the start
 * give a plane, and the surface grows cell by cell (cells of the window size) over neighbouring
 * cells whose own plane turns less than the angle from the start's and holds enough of their
 * points within the margin. The surface points go to the detector's model and to the
 * intermediate results, in the local CRS of the detection.
 */
public class Detector {

    private final List<Coord3dDouble> surfacePoints = new ArrayList<Coord3dDouble>();

    /**
     * Runs the detection.
     * @param surfaceDetector the detector, with its point cloud open and its parameters set
     * @param start the start of the surface, in the local CRS; null finds nothing
     * @throws Exception when the point cloud cannot be read
     */
    public Detector(SurfaceDetector surfaceDetector, Coord3dDouble start) throws Exception {
        if (start == null) {
            Message.print(SurfaceDetector.MODULE, "No start point, no surface.");
            return;
        }
        Map<String, Object> p = surfaceDetector.getDetectionaParameters();
        double window = number(p, ParamsDefinition.WINDOW, ParamsDefinition.WINDOW_DEFAULT);
        double margin = number(p, ParamsDefinition.MARGIN, ParamsDefinition.MARGIN_DEFAULT);
        double maxAngle = Math.toRadians(number(p, ParamsDefinition.DIFFANGLE, ParamsDefinition.DIFFANGLE_DEFAULT));
        double share = number(p, ParamsDefinition.PERCENTAGE, ParamsDefinition.PERCENTAGE_DEFAULT) / 100.0;
        boolean allPoints = p == null || !(p.get(ParamsDefinition.ALLPOINTS) instanceof Boolean) ? ParamsDefinition.ALLPOINTS_DEFAULT
                : (Boolean) p.get(ParamsDefinition.ALLPOINTS);

        /* Step. The points around the start, in cells. */
        double extent = ParamsDefinition.EXTENT_MAX;
        SpatialBounds bounds = SpatialBounds.fromCoordinate(start, extent, extent, extent);
        Map<Long, List<CloudPoint>> cells = new HashMap<Long, List<CloudPoint>>();
        for (CloudPoint point : surfaceDetector.getPoints(bounds))
            if (bounds.contains3D(point.getCoordinate()))
                cells.computeIfAbsent(key(point.getX(), point.getY(), point.getZ(), start, window), k -> new ArrayList<CloudPoint>()).add(point);

        /* Step. The plane at the start. */
        long startKey = key(start.getX(), start.getY(), start.getZ(), start, window);
        OPlane3D startPlane = plane(cells.get(startKey));
        if (startPlane == null) {
            Message.print(SurfaceDetector.MODULE, "No plane at the start point.");
            return;
        }
        OPoint3D normal = startPlane.getNormal();

        /* Step. Grow over the neighbouring cells (26 in 3D). */
        Set<Long> visited = new HashSet<Long>();
        ArrayDeque<Long> queue = new ArrayDeque<Long>();
        queue.add(startKey);
        visited.add(startKey);
        while (!queue.isEmpty()) {
            long k = queue.poll();
            List<CloudPoint> cellPoints = cells.get(k);
            OPlane3D plane = plane(cellPoints);
            if (plane == null || angle(plane.getNormal(), normal) > maxAngle)
                continue;
            List<CloudPoint> onPlane = new ArrayList<CloudPoint>();
            for (CloudPoint point : cellPoints)
                if (Math.abs(plane.getValueXYZ(point.getX(), point.getY(), point.getZ())) <= margin)
                    onPlane.add(point);
            if (onPlane.size() < share * cellPoints.size())
                continue;
            if (allPoints)
                for (CloudPoint point : onPlane)
                    surfacePoints.add(point.getCoordinate());
            else
                surfacePoints.add(centre(onPlane));
            int[] ijk = unkey(k);
            for (int dx = -1; dx <= 1; dx++)
                for (int dy = -1; dy <= 1; dy++)
                    for (int dz = -1; dz <= 1; dz++) {
                        long n = key(ijk[0] + dx, ijk[1] + dy, ijk[2] + dz);
                        if (cells.containsKey(n) && visited.add(n))
                            queue.add(n);
                    }
        }
        Message.print(SurfaceDetector.MODULE, "Surface points found: " + surfacePoints.size());

        /* Step. The result model. */
        Model model = surfaceDetector.model;
        if (model != null) {
            long id = 1;
            for (Coord3dDouble c : surfacePoints)
                model.addObject(SpatialInformationObject.create(id++, SpatialPoint.create(CoordinateModel.CM_3D, c),
                        AttributeSet.create(model.getDefinition().getAttributeSet(0), 0L, new Object[0], false)), false);
        }
    }

    /** @return the surface points, in the local CRS of the detection */
    public List<Coord3dDouble> getIntermediatePoints() {
        return surfacePoints;
    }

    private static double number(Map<String, Object> parameters, String key, double dflt) {
        if (parameters == null || !(parameters.get(key) instanceof Number))
            return dflt;
        return ((Number) parameters.get(key)).doubleValue();
    }

    /* The cell of a point, relative to the start. */
    private static long key(double x, double y, double z, Coord3dDouble start, double window) {
        return key((int) Math.floor((x - start.getX()) / window + 0.5), (int) Math.floor((y - start.getY()) / window + 0.5),
                (int) Math.floor((z - start.getZ()) / window + 0.5));
    }

    private static long key(int i, int j, int k) {
        return (((long) (i + 100000)) << 40) | (((long) (j + 100000)) << 20) | (long) (k + 100000);
    }

    private static int[] unkey(long key) {
        return new int[] { (int) (key >>> 40) - 100000, (int) ((key >>> 20) & 0xFFFFF) - 100000, (int) (key & 0xFFFFF) - 100000 };
    }

    private static OPlane3D plane(List<CloudPoint> points) {
        if (points == null || points.size() < 3)
            return null;
        List<OPoint3D> list = new ArrayList<OPoint3D>(points.size());
        for (CloudPoint p : points)
            list.add(p.getOPoint3D());
        return PlaneFinder.getPlane(list);
    }

    /* The angle between two plane normals, whatever their sense. */
    private static double angle(OPoint3D a, OPoint3D b) {
        double dot = Math.abs(a.getX() * b.getX() + a.getY() * b.getY() + a.getZ() * b.getZ());
        double la = Math.sqrt(a.getX() * a.getX() + a.getY() * a.getY() + a.getZ() * a.getZ());
        double lb = Math.sqrt(b.getX() * b.getX() + b.getY() * b.getY() + b.getZ() * b.getZ());
        return Math.acos(Math.min(1.0, dot / (la * lb)));
    }

    private static Coord3dDouble centre(List<CloudPoint> points) {
        double x = 0, y = 0, z = 0;
        for (CloudPoint p : points) {
            x += p.getX();
            y += p.getY();
            z += p.getZ();
        }
        return new Coord3dDouble(x / points.size(), y / points.size(), z / points.size());
    }
}
