package com.torvibex.app.ext.feature_detection.image_coverage;

import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A grid of voxels over the analysed bounds whose distance to the closest photo is computed once,
 * at the voxel centre, the first time a point falls in it.
 */
public class VoxelGrid {

    private final SpatialBounds bounds;
    private final double size;
    private final Detector detector;
    private final Map<Long, Double> distances = new HashMap<>();

    /**
     * @param bounds the bounds of the grid, in the detector CRS
     * @param size the size of a voxel (m)
     * @param detector the detector with the photos
     */
    public VoxelGrid(SpatialBounds bounds, double size, Detector detector) {
        this.bounds = bounds;
        this.size = size;
        this.detector = detector;
    }

    /**
     * The distance from the voxel of a point to the closest photo.
     * @param p the point, in the detector CRS
     * @return the distance, or the invalid value outside the grid or beyond the largest distance
     */
    public double getVoxelDistance(Coord3dDouble p) {
        if (!bounds.contains2D(p)) return detector.detector.params._invalidValue;
        long ix = (long) Math.floor((p.getX() - bounds.getMinX()) / size);
        long iy = (long) Math.floor((p.getY() - bounds.getMinY()) / size);
        long iz = (long) Math.floor((p.getZ() - bounds.getMinZ()) / size);
        long key = (ix * 73856093L) ^ (iy * 19349663L) ^ (iz * 83492791L) ^ (ix << 42);
        Double distance = distances.get(key);
        if (distance == null) {
            Coord3dDouble centre = new Coord3dDouble(bounds.getMinX() + (ix + 0.5) * size, bounds.getMinY() + (iy + 0.5) * size,
                    bounds.getMinZ() + (iz + 0.5) * size);
            distance = findDistanceToClosestPhoto(centre, detector);
            distances.put(key, distance);
        }
        return distance;
    }

    /**
     * The 3D distance from a point to the closest photo position.
     * @param p the point, in the detector CRS
     * @param detector the detector with the photo positions
     * @return the distance, or the invalid value when no photo is within the largest distance
     */
    public static double findDistanceToClosestPhoto(Coord3dDouble p, Detector detector) {
        double best = Double.MAX_VALUE;
        List<Coord3dDouble> photos = detector.getPhotoPositions();
        for (Coord3dDouble photo : photos) {
            double dx = photo.getX() - p.getX(), dy = photo.getY() - p.getY(), dz = photo.getZ() - p.getZ();
            best = Math.min(best, dx * dx + dy * dy + dz * dz);
        }
        double distance = Math.sqrt(best);
        if (photos.isEmpty() || distance > detector.detector.params._maxDistance) return detector.detector.params._invalidValue;
        return distance;
    }
}
