package com.torvibex.app.ext.feature_detection.cables;

import com.torvibex.app.ext.feature_detection.math_tools.Cluster;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Density clustering (DBSCAN) of cloud points in 3D: a point with at least the minimum number of
 * points within the radius (itself included) is a core point; clusters are the core points joined
 * through their neighbourhoods, with the border points they reach. Other points are noise.
 */
public class DBSCAN {

    private List<Cluster> clusters = new ArrayList<>();

    /**
     * Clusters points; the result replaces that of an earlier call.
     * @param points the points
     * @param minPoints the fewest points in the neighbourhood of a core point
     * @param radius the radius of a neighbourhood
     */
    public void cluster(List<CloudPoint> points, int minPoints, double radius) {
        clusters = new ArrayList<>();
        if (points == null || points.isEmpty() || !(radius > 0)) return;
        /* A grid of cells of the radius finds neighbours among 27 cells. */
        Map<Long, List<Integer>> grid = new HashMap<>();
        for (int i = 0; i < points.size(); i++) {
            grid.computeIfAbsent(key(points.get(i), radius, 0, 0, 0), k -> new ArrayList<>()).add(i);
        }
        int[] label = new int[points.size()];   // 0 unvisited, -1 noise, n > 0 cluster n
        int next = 0;
        for (int i = 0; i < points.size(); i++) {
            if (label[i] != 0) continue;
            List<Integer> neighbours = neighbours(points, grid, i, radius);
            if (neighbours.size() < minPoints) {
                label[i] = -1;
                continue;
            }
            /* A new cluster grown from a core point. */
            next++;
            Cluster cluster = new Cluster();
            label[i] = next;
            cluster.addPoint(points.get(i));
            Deque<Integer> queue = new ArrayDeque<>(neighbours);
            while (!queue.isEmpty()) {
                int j = queue.poll();
                if (label[j] == -1) {
                    label[j] = next;
                    cluster.addPoint(points.get(j));
                }
                if (label[j] != 0) continue;
                label[j] = next;
                cluster.addPoint(points.get(j));
                List<Integer> reach = neighbours(points, grid, j, radius);
                if (reach.size() >= minPoints) queue.addAll(reach);
            }
            clusters.add(cluster);
        }
    }

    /** @return the clusters of the last call, in the order they were found */
    public List<Cluster> getClusters() {
        return clusters;
    }

    /* The points within the radius of point i, itself included. */
    private static List<Integer> neighbours(List<CloudPoint> points, Map<Long, List<Integer>> grid, int i, double radius) {
        List<Integer> result = new ArrayList<>();
        CloudPoint p = points.get(i);
        double r2 = radius * radius;
        Set<Long> seen = new HashSet<>();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    long key = key(p, radius, dx, dy, dz);
                    List<Integer> cell = grid.get(key);
                    if (cell == null || !seen.add(key)) continue;
                    for (int j : cell) {
                        CloudPoint q = points.get(j);
                        double ddx = p.getX() - q.getX(), ddy = p.getY() - q.getY(), ddz = p.getZ() - q.getZ();
                        if (ddx * ddx + ddy * ddy + ddz * ddz <= r2) result.add(j);
                    }
                }
            }
        }
        return result;
    }

    /* The key of the grid cell of a point, moved by whole cells. */
    private static long key(CloudPoint p, double size, int dx, int dy, int dz) {
        long ix = (long) Math.floor(p.getX() / size) + dx;
        long iy = (long) Math.floor(p.getY() / size) + dy;
        long iz = (long) Math.floor(p.getZ() / size) + dz;
        return (ix * 73856093L) ^ (iy * 19349663L) ^ (iz * 83492791L);
    }
}
