package com.torvibex.app.ext.feature_detection.math_tools;

import com.torvibex.orbitx.pointcloud.model.CloudPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * A cluster of cloud points, as a density clustering gives them, with its centre.
 */
public class Cluster {

    private final List<CloudPoint> points;

    /** An empty cluster. */
    public Cluster() {
        this.points = new ArrayList<CloudPoint>();
    }

    /** A cluster of points (the list is kept, not copied). */
    public Cluster(List<CloudPoint> points) {
        this.points = points;
    }

    /** Adds a point to the cluster. */
    public void addPoint(CloudPoint point) {
        points.add(point);
    }

    /** @return the points of the cluster, not a copy */
    public List<CloudPoint> getPoints() {
        return points;
    }

    /** @return the number of points */
    public int size() {
        return points.size();
    }

    /**
     * The centre of the cluster: the mean of its points, with their mean intensity.
     * @return a new point, or null for an empty cluster
     */
    public CloudPoint getClusterCenter() {
        if (points.isEmpty())
            return null;
        double x = 0, y = 0, z = 0, intensity = 0;
        for (CloudPoint p : points) {
            x += p.getX();
            y += p.getY();
            z += p.getZ();
            intensity += p.getIntensity();
        }
        int n = points.size();
        return CloudPoint.create(0, x / n, y / n, z / n, 0, (int) Math.round(intensity / n));
    }
}
