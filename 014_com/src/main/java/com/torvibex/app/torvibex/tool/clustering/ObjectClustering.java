package com.torvibex.app.torvibex.tool.clustering;

import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.tool.progress.ProgressMonitor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Clusters objects by density (DBSCAN) on the centroids of their geometry: an object with at
 * least the minimum number of objects (itself included) within the cluster distance is a core
 * object; core objects within the distance of each other, and the objects within the distance of
 * a core object, form one cluster. Other objects are noise. Every object gets an attribute set
 * "Cluster" with its cluster number (from 1, 0 for noise) and the size of its cluster (1 for noise); a model
 * "Clusters" gets one point per cluster at the mean of its centroids, with its number and size.
 */
public final class ObjectClustering {

    /** The name of the attribute set of the cluster values. */
    public static final String CLUSTER_SET_NAME = "Cluster";
    /** The name of the model of the cluster centres. */
    public static final String CLUSTERS_MODEL_NAME = "Clusters";
    /** The cluster number, 0 for noise. */
    public static final String ATTRIBUTE_CLUSTER = "ClusterId";
    /** The number of objects in the cluster. */
    public static final String ATTRIBUTE_SIZE = "ClusterSize";

    /* The centroids of the objects. */
    private final double[] xs;
    private final double[] ys;
    /* The cluster number of every object, 0 for noise. */
    private final int[] clusters;
    /* The number of clusters. */
    private int clusterCount;

    /**
     * Cluster points.
     * @param xs the X of the points
     * @param ys the Y of the points
     * @param distance the cluster distance (greater than 0)
     * @param minimumObjects the least number of points within the distance of a core point
     */
    public ObjectClustering(double[] xs, double[] ys, double distance, int minimumObjects) {
        if (!(distance > 0)) {
            throw new IllegalArgumentException("The cluster distance must be greater than 0, not " + distance);
        }
        this.xs = xs;
        this.ys = ys;
        this.clusters = new int[xs.length];
        run(distance, Math.max(1, minimumObjects));
    }

    /**
     * @param index the index of a point
     * @return its cluster number, 0 for noise
     */
    public int getCluster(int index) {
        return clusters[index];
    }

    /**
     * @return the number of clusters
     */
    public int getClusterCount() {
        return clusterCount;
    }

    /** Run DBSCAN on a grid of cells of the cluster distance. */
    private void run(double distance, int minimumObjects) {
        HashMap<Long, List<Integer>> grid = new HashMap<Long, List<Integer>>();
        for (int i = 0; i < xs.length; i++) {
            grid.computeIfAbsent(cell(xs[i], ys[i], distance), k -> new ArrayList<Integer>()).add(i);
        }
        boolean[] visited = new boolean[xs.length];
        for (int i = 0; i < xs.length; i++) {
            if (visited[i]) {
                continue;
            }
            visited[i] = true;
            List<Integer> neighbours = neighbours(grid, i, distance);
            if (neighbours.size() < minimumObjects) {
                continue;
            }
            /* A new cluster grows from this core point. */
            int cluster = ++clusterCount;
            clusters[i] = cluster;
            ArrayDeque<Integer> queue = new ArrayDeque<Integer>(neighbours);
            while (!queue.isEmpty()) {
                int j = queue.poll();
                if (clusters[j] == 0) {
                    clusters[j] = cluster;
                }
                if (visited[j]) {
                    continue;
                }
                visited[j] = true;
                List<Integer> more = neighbours(grid, j, distance);
                if (more.size() >= minimumObjects) {
                    queue.addAll(more);
                }
            }
        }
    }

    /** The points within the distance of a point, itself included. */
    private List<Integer> neighbours(HashMap<Long, List<Integer>> grid, int index, double distance) {
        ArrayList<Integer> found = new ArrayList<Integer>();
        long cx = (long) Math.floor(xs[index] / distance);
        long cy = (long) Math.floor(ys[index] / distance);
        for (long gx = cx - 1; gx <= cx + 1; gx++) {
            for (long gy = cy - 1; gy <= cy + 1; gy++) {
                List<Integer> candidates = grid.get(key(gx, gy));
                if (candidates == null) {
                    continue;
                }
                for (int j : candidates) {
                    if (Math.hypot(xs[j] - xs[index], ys[j] - ys[index]) <= distance) {
                        found.add(j);
                    }
                }
            }
        }
        return found;
    }

    /** The grid cell of a point. */
    private static long cell(double x, double y, double distance) {
        return key((long) Math.floor(x / distance), (long) Math.floor(y / distance));
    }

    /** The key of a grid cell. */
    private static long key(long gx, long gy) {
        return gx * 0x1F1F1F1FL ^ gy;
    }

    /**
     * Cluster the objects of models.
     * @param models the source models
     * @param distance the cluster distance
     * @param minimumObjects the least number of objects within the distance of a core object
     * @param monitor the progress (may be null)
     * @return copies of the models with the cluster set, then the model of cluster centres
     */
    public static Model[] cluster(Model[] models, double distance, int minimumObjects, ProgressMonitor monitor) {
        /* The centroids of all objects with a geometry. */
        ArrayList<double[]> points = new ArrayList<double[]>();
        for (Model model : models) {
            for (SpatialInformationObject object : model.listObjects()) {
                if (object.hasSpatialObject()) {
                    Coord2dDouble c = object.getSpatialObject().getCentroid();
                    points.add(new double[]{c.getX(), c.getY()});
                }
            }
        }
        if (monitor != null) {
            monitor.newIndeterminateTask("Cluster objects");
        }
        double[] xs = new double[points.size()];
        double[] ys = new double[points.size()];
        for (int i = 0; i < xs.length; i++) {
            xs[i] = points.get(i)[0];
            ys[i] = points.get(i)[1];
        }
        ObjectClustering clustering = new ObjectClustering(xs, ys, distance, minimumObjects);
        int[] sizes = new int[clustering.getClusterCount() + 1];
        double[][] sums = new double[clustering.getClusterCount() + 1][2];
        for (int i = 0; i < xs.length; i++) {
            int cluster = clustering.getCluster(i);
            sizes[cluster]++;
            sums[cluster][0] += xs[i];
            sums[cluster][1] += ys[i];
        }

        /* The models with the cluster values. */
        ArrayList<Model> results = new ArrayList<Model>();
        long modelId = 0;
        int index = 0;
        for (Model model : models) {
            ModelDefinition definition = model.getDefinition().copy();
            long setId = 0;
            for (AttributeSetDefinition set : definition.listAttributeSets()) {
                if (!ModelDefinition.isMetaAttributeSetId(set.getId())) {
                    setId = Math.max(setId, set.getId());
                }
            }
            AttributeSetDefinition clusterSet = clusterSet(setId + 1);
            definition.addAttributeSet(clusterSet);
            modelId = Math.max(modelId, definition.getId());
            Model result = Model.create(definition);
            for (SpatialInformationObject object : model.listObjects()) {
                Object[] values = new Object[2];
                if (object.hasSpatialObject()) {
                    int cluster = clustering.getCluster(index++);
                    values[0] = Integer.valueOf(cluster);
                    values[1] = Integer.valueOf(cluster == 0 ? 1 : sizes[cluster]);
                }
                SpatialInformationObject copy = object.copy(true);
                AttributeSet[] sets = copy.listAttributeSets();
                AttributeSet[] extended = new AttributeSet[sets.length + 1];
                System.arraycopy(sets, 0, extended, 0, sets.length);
                extended[sets.length] = new AttributeSet(clusterSet.getId(), 1, values);
                copy.setAttributeSets(extended);
                result.addObject(copy, false);
            }
            results.add(result);
        }

        /* The cluster centres. */
        ModelDefinition centres = new ModelDefinition(modelId + 1, CLUSTERS_MODEL_NAME, CoordinateModel.CM_2D, 1,
                ModelDefinition.POINT);
        AttributeSetDefinition centreSet = clusterSet(1);
        centres.addAttributeSet(centreSet);
        Model centreModel = Model.create(centres);
        for (int cluster = 1; cluster < sizes.length; cluster++) {
            SpatialPoint point = SpatialPoint.create(CoordinateModel.CM_2D, CoordinateModel.CM_2D.createXY(
                    sums[cluster][0] / sizes[cluster], sums[cluster][1] / sizes[cluster]));
            centreModel.addObject(new SpatialInformationObject(cluster, point, new AttributeSet[]{
                new AttributeSet(centreSet.getId(), 1, new Object[]{Integer.valueOf(cluster), Integer.valueOf(sizes[cluster])})}),
                    false);
        }
        results.add(centreModel);
        return results.toArray(new Model[0]);
    }

    /** The attribute set of the cluster values. */
    private static AttributeSetDefinition clusterSet(long id) {
        AttributeSetDefinition set = new AttributeSetDefinition(id, CLUSTER_SET_NAME);
        set.add(new AttributeDefinition(ATTRIBUTE_CLUSTER, null, 4, null));
        set.add(new AttributeDefinition(ATTRIBUTE_SIZE, null, 4, null));
        return set;
    }
}
