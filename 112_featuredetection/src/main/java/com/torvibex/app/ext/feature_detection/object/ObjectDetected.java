package com.torvibex.app.ext.feature_detection.object;

import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;

/**
 * A place where the template matches the point cloud: the position of the template's base
 * (detector CRS) and the share of its voxels that found points.
 */
public class ObjectDetected {

    private final Coord3dDouble position;
    private final double score;

    public ObjectDetected(Coord3dDouble position, double score) {
        this.position = position;
        this.score = score;
    }

    /** @return the position of the template's base centre (detector CRS) */
    public Coord3dDouble getPosition() {
        return position;
    }

    /** @return the share of the template's voxels that found points, 0..1 */
    public double getScore() {
        return score;
    }
}
