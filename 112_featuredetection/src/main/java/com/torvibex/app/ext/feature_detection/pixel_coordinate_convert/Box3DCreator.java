package com.torvibex.app.ext.feature_detection.pixel_coordinate_convert;

import com.torvibex.app.ext.feature_detection.detection.PointCloudUtils;
import com.torvibex.app.ext.feature_detection.math_tools.Clustering;
import com.torvibex.app.ext.feature_detection.mobile.MobileMapping;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbitx.photo.photo.PhotoProjection;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Turns an annotation into a 3D point or box of the point cloud. Along the ray from the camera
 * through the annotation, slice after slice, the points seen by the annotation (near the ray of a
 * pixel, or inside a pixel rectangle) are clustered; the cluster nearest the camera is the object.
 */
public class Box3DCreator {

    private final PixelToCoordinateConverter converter;

    /**
     * @param converter the converter with the parameters and the point cloud
     */
    public Box3DCreator(PixelToCoordinateConverter converter) {
        this.converter = converter;
    }

    /**
     * A 3D box from the pixel of an annotation: the points of the object hit by the ray within the
     * search radius of the hit, above the ground margin.
     * @param object the annotation
     * @param direction the world direction of the pixel
     * @param camera the camera position
     * @param cameraCRS the CRS of the camera position
     * @param progress the share of the progress of this annotation
     */
    protected void get3DBoxFromCoordinate(PixelObject2 object, OPoint3D direction, Coord3dDouble camera, String cameraCRS, double progress) {
        Params params = converter.params;
        Coord3dDouble[] ray = toDetector(camera, direction, cameraCRS);
        final Coord3dDouble a = ray[0];
        final double[] u = unit(ray[0], ray[1]);
        List<Coord3dDouble> cluster = findObject(a, u, new double[0][], c -> distanceToRay(c, a, u) <= params._clusterSize, object);
        if (cluster == null) return;
        Coord3dDouble hit = nearestToRay(cluster, a, u);
        List<Coord3dDouble> near = new ArrayList<>();
        double ground = Double.MAX_VALUE;
        for (Coord3dDouble c : cluster) ground = Math.min(ground, c.getZ());
        for (Coord3dDouble c : cluster) {
            if (distance(c, hit) <= params._searchRadiusBoxFromCoordinate && c.getZ() >= ground + params._groundMargin) near.add(c);
        }
        if (near.isEmpty()) near = cluster;
        object.setCluster(near);
        object.setBox(bounds(near));
        converter.updateMonitorBy(progress);
    }

    /**
     * A 3D box from the pixel rectangle of an annotation: the bounds of the object seen inside the
     * rectangle (all the object when it is not matched to the rectangle), above the ground margin.
     * @param photo the photo
     * @param object the annotation
     * @param corners the world directions of the corners of the rectangle
     * @param camera the camera position
     * @param cameraCRS the CRS of the camera position
     * @param progress the share of the progress of this annotation
     */
    protected void get3DBoxFromPixelBounds(PhotoProjection photo, PixelObject2 object, OPoint3D[] corners, Coord3dDouble camera,
                                           String cameraCRS, double progress) {
        List<Coord3dDouble> cluster = findObjectInBounds(photo, object, corners, camera, cameraCRS);
        if (cluster == null) return;
        double ground = Double.MAX_VALUE;
        for (Coord3dDouble c : cluster) ground = Math.min(ground, c.getZ());
        List<Coord3dDouble> kept = new ArrayList<>();
        for (Coord3dDouble c : cluster) if (c.getZ() >= ground + converter.params._groundMargin) kept.add(c);
        if (kept.isEmpty()) kept = cluster;
        object.setCluster(kept);
        object.setBox(bounds(kept));
        converter.updateMonitorBy(progress);
    }

    /**
     * A 3D point from the pixel rectangle of an annotation: the middle of the object seen inside
     * the rectangle.
     * @param photo the photo
     * @param object the annotation
     * @param corners the world directions of the corners of the rectangle
     * @param camera the camera position
     * @param cameraCRS the CRS of the camera position
     * @param progress the share of the progress of this annotation
     */
    protected void get3DPointFromPixelBounds(PhotoProjection photo, PixelObject2 object, OPoint3D[] corners, Coord3dDouble camera,
                                             String cameraCRS, double progress) {
        List<Coord3dDouble> cluster = findObjectInBounds(photo, object, corners, camera, cameraCRS);
        if (cluster == null) return;
        object.setCluster(cluster);
        object.addPoint(SpatialPoint.create(CoordinateModel.CM_3D, bounds(cluster).getCenter3D()));
        converter.updateMonitorBy(progress);
    }

    /* The object seen inside the pixel rectangle, with the corners at its depth kept as debug points. */
    private List<Coord3dDouble> findObjectInBounds(PhotoProjection photo, PixelObject2 object, OPoint3D[] corners, Coord3dDouble camera,
                                                   String cameraCRS) {
        Rectangle2D rectangle = object.getPixelRectangle();
        /* The middle ray of the rectangle. */
        OPoint3D middle = new OPoint3D(0, 0, 0, true);
        for (OPoint3D c : corners) middle = new OPoint3D(middle.getX() + c.getX(), middle.getY() + c.getY(), middle.getZ() + c.getZ(), true);
        Coord3dDouble[] ray = toDetector(camera, middle, cameraCRS);
        final Coord3dDouble a = ray[0];
        final double[] u = unit(ray[0], ray[1]);
        final String crs = converter.DETECTOR_CRS;
        Predicate<Coord3dDouble> seen = c -> {
            Point2D.Double pixel = MobileMapping.getPixelPosition(photo, crs, OPoint3D.fromCoordinate(c, true));
            return pixel != null && rectangle.contains(pixel);
        };
        double[][] sides = new double[corners.length][];
        for (int i = 0; i < corners.length; i++) {
            Coord3dDouble[] cornerRay = toDetector(camera, corners[i], cameraCRS);
            sides[i] = unit(cornerRay[0], cornerRay[1]);
        }
        List<Coord3dDouble> cluster = findObject(a, u, sides, converter.params._matchObjectToBoundsSize ? seen : c -> true, object);
        if (cluster == null) {
            if (!object.hasErrorMessage()) object.setErrorMessage(ErrorMessages.NO_POINTS_IN_BOUNDS);
            return null;
        }
        cluster = thin(cluster);
        /* The corners at the depth of the object. */
        double depth = 0;
        for (Coord3dDouble c : cluster) depth += along(c, a, u);
        depth /= cluster.size();
        for (double[] v : sides) {
            double cos = v[0] * u[0] + v[1] * u[1] + v[2] * u[2];
            double t = cos > 0 ? depth / cos : depth;
            object.addDebugPoint(new Coord3dDouble(a.getX() + v[0] * t, a.getY() + v[1] * t, a.getZ() + v[2] * t));
        }
        return cluster;
    }

    /*
     * The cluster nearest the camera along a ray among the points that pass a test, searched slice by
     * slice up to the largest search distance; null (with the error message set) when there is none.
     * The points read in a slice also reach the side rays (the corners of a pixel rectangle).
     */
    private List<Coord3dDouble> findObject(Coord3dDouble a, double[] u, double[][] sides, Predicate<Coord3dDouble> test,
                                           PixelObject2 object) {
        Params params = converter.params;
        double slice = params._searchSliceThickness;
        double reach = Math.max(params._clusterSize, params._searchRadiusBoxFromCoordinate);
        for (double t = 0; t < params._searchDistMax; t += slice) {
            if (converter.monitorStopOrCancel()) return null;
            SpatialBounds bounds = new SpatialBounds();
            for (double s : new double[] {t, t + slice}) {
                bounds.addXYZ(a.getX() + u[0] * s, a.getY() + u[1] * s, a.getZ() + u[2] * s);
                for (double[] v : sides) {
                    double cos = v[0] * u[0] + v[1] * u[1] + v[2] * u[2];
                    double r = cos > 0.05 ? s / cos : s;
                    bounds.addXYZ(a.getX() + v[0] * r, a.getY() + v[1] * r, a.getZ() + v[2] * r);
                }
            }
            bounds.extendMargin(reach + slice, true);
            List<CloudPoint> read = PointCloudUtils.getCloudPointsBounds3D(converter.pointCloud, converter.POINTCLOUD_CRS,
                    converter.DETECTOR_CRS, bounds, 0.0, params.classificationInclude, params.classificationExclude);
            if (read == null || read.isEmpty()) continue;
            List<Coord3dDouble> candidates = new ArrayList<>();
            for (CloudPoint p : read) {
                Coord3dDouble c = p.getCoordinate();
                double s = along(c, a, u);
                if (s >= t - reach && s <= t + slice + reach && test.test(c)) candidates.add(c);
            }
            if (candidates.size() < params._clusterPtsMin) continue;
            List<List<Coord3dDouble>> clusters = Clustering.getClusters3D(candidates, params._clusterSize, params._clusterPtsMin, null);
            List<Coord3dDouble> best = null;
            double bestDepth = Double.MAX_VALUE;
            for (List<Coord3dDouble> cluster : clusters) {
                if (cluster.size() < params._clusterPtsMin) continue;
                double depth = 0;
                for (Coord3dDouble c : cluster) depth += along(c, a, u);
                depth /= cluster.size();
                if (depth < bestDepth) {
                    bestDepth = depth;
                    best = cluster;
                }
            }
            if (best == null) {
                object.setErrorMessage(ErrorMessages.NO_CLUSTERS);
                continue;
            }
            return best;
        }
        if (!object.hasErrorMessage()) object.setErrorMessage(ErrorMessages.NO_OBJECT_IN_DISTANCE);
        return null;
    }

    /* The points in voxels with enough points (isolated points are noise). */
    private List<Coord3dDouble> thin(List<Coord3dDouble> points) {
        double size = converter.params._voxelSize;
        if (!(size > 0) || converter.params._voxelPtsMin <= 1) return points;
        Map<String, List<Coord3dDouble>> voxels = new HashMap<>();
        for (Coord3dDouble c : points) {
            String key = (long) Math.floor(c.getX() / size) + "/" + (long) Math.floor(c.getY() / size) + "/" + (long) Math.floor(c.getZ() / size);
            voxels.computeIfAbsent(key, k -> new ArrayList<>()).add(c);
        }
        List<Coord3dDouble> kept = new ArrayList<>();
        for (List<Coord3dDouble> voxel : voxels.values()) if (voxel.size() >= converter.params._voxelPtsMin) kept.addAll(voxel);
        return kept.isEmpty() ? points : kept;
    }

    /* The camera and a second point of the ray, in the detector CRS. */
    private Coord3dDouble[] toDetector(Coord3dDouble camera, OPoint3D direction, String cameraCRS) {
        Coord3dDouble end = new Coord3dDouble(camera.getX() + direction.getX(), camera.getY() + direction.getY(), camera.getZ() + direction.getZ());
        return new Coord3dDouble[] {CRSTransform.transformCoordinate(camera, cameraCRS, converter.DETECTOR_CRS),
                CRSTransform.transformCoordinate(end, cameraCRS, converter.DETECTOR_CRS)};
    }

    private static double[] unit(Coord3dDouble a, Coord3dDouble b) {
        double dx = b.getX() - a.getX(), dy = b.getY() - a.getY(), dz = b.getZ() - a.getZ();
        double n = Math.sqrt(dx * dx + dy * dy + dz * dz);
        return n == 0 ? new double[] {0, 0, 1} : new double[] {dx / n, dy / n, dz / n};
    }

    private static double along(Coord3dDouble c, Coord3dDouble a, double[] u) {
        return (c.getX() - a.getX()) * u[0] + (c.getY() - a.getY()) * u[1] + (c.getZ() - a.getZ()) * u[2];
    }

    private static double distanceToRay(Coord3dDouble c, Coord3dDouble a, double[] u) {
        double t = along(c, a, u);
        double ex = c.getX() - (a.getX() + t * u[0]), ey = c.getY() - (a.getY() + t * u[1]), ez = c.getZ() - (a.getZ() + t * u[2]);
        return Math.sqrt(ex * ex + ey * ey + ez * ez);
    }

    private static Coord3dDouble nearestToRay(List<Coord3dDouble> points, Coord3dDouble a, double[] u) {
        Coord3dDouble best = points.get(0);
        double distance = Double.MAX_VALUE;
        for (Coord3dDouble c : points) {
            double d = distanceToRay(c, a, u) + 1e-6 * along(c, a, u);
            if (d < distance) {
                distance = d;
                best = c;
            }
        }
        return best;
    }

    private static double distance(Coord3dDouble a, Coord3dDouble b) {
        return Math.sqrt(Math.pow(a.getX() - b.getX(), 2) + Math.pow(a.getY() - b.getY(), 2) + Math.pow(a.getZ() - b.getZ(), 2));
    }

    private static SpatialBounds bounds(List<Coord3dDouble> points) {
        SpatialBounds b = new SpatialBounds();
        for (Coord3dDouble c : points) b.addCoordinate(c);
        return b;
    }
}
