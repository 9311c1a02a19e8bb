/*
 * Groups point-cloud points, or plain 2D points, into density-based clusters and then joins
 * clusters that lie close together. cluster builds clusters point by point from radius
 * neighbourhoods and keeps its state in the instance fields. It then makes one pass that folds
 * clusters sharing a point into each other; cluster2D does the same for Point2D values into
 * clusters2D. mergeClusters and mergeClusters2D read those fields, so they only give results after
 * the matching clustering call. The overloads that take a ProgressMonitor poll it throughout and
 * stop early, which can leave partial results.
 */
package com.torvibex.app.ext.feature_detection.traffic_signs;

import com.torvibex.app.ext.feature_detection.math_tools.Points3D;
import com.torvibex.app.ext.feature_detection.math_tools.PointsUtils;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.tool.progress.ProgressMonitor;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DBSCAN {
    /**
     * Working copy of the input points, scanned by neighbors for every unclustered point.
     */
    private List<CloudPoint> cloudPoints;
    private List<Point2D> points2D;
    private double radius;
    private int minPoints;
    /**
     * Public result list, replaced by a new list on each cluster call and read by mergeClusters
     * and getClusters.
     */
    public List<Cluster> clusters;
    public List<Cluster2D> clusters2D;

    /**
     * Each unclustered point with at least minPoints neighbours either starts a new cluster or
     * adds its unclustered neighbours to an existing cluster that one of them already belongs to.
     * The scan is quadratic in the number of points. Membership is judged by equal 3D coordinates,
     * not by object identity.
     */
    public void cluster(List<CloudPoint> cloudPoints, int minPoints, double radius){
        this.minPoints = minPoints;
        this.radius = radius;
        // Copying detaches the scan from later changes the caller makes to its list.
        this.cloudPoints = new ArrayList<>(cloudPoints);
        clusters = new ArrayList<>();
        for (CloudPoint point : this.cloudPoints){
            //If this point is already clustered, continue to the next
            if (!isClustered(point, null)){
                //Else find the neighbor points
                CloudPoint[] neighborPoints = neighbors(point, null);
                //If it has more neighbors than the minimum amount...
                if (neighborPoints.length >= minPoints){
                    //If no point is already in a cluster...
                    if (!isAnyInCluster(neighborPoints, null)){
                        //Create a new cluster with all neighbours
                        Cluster newCluster = new Cluster(Utils.toList(neighborPoints));
                        clusters.add(newCluster);
                    /*Else, if some point is already in a cluster, get that cluster and
                    add the points not already in that cluster */
                    } else {
                        // isAnyInCluster has just found a clustered neighbour, so this lookup
                        // finds at least one cluster and the result is used without a null check.
                        Cluster cluster = findCluster(neighborPoints, null);
                        for (CloudPoint neighbor : neighborPoints) {
                            //If not in cluster, add it
                            if (!cluster.isInCluster(neighbor, null)) {
                                cluster.addPoint(neighbor);
                            }
                        }
                    }
                }
            }
        }

        // One merge pass: a cluster that shares a point with another cluster takes that cluster's
        // missing points. Absorbed clusters are collected in tbr and removed only after the loop,
        // so the list is not changed while it is being iterated.
        List<Cluster> tbr = new ArrayList<>();
        boolean doOnce = false;
        Cluster mergeC = null;
        for (Cluster c : clusters) {
            for (CloudPoint candidate : c.getPoints()) {
                for (Cluster c2 : clusters) {
                    if (c != c2) {
                        if (c2.isInCluster(candidate, null)) {
                            //Merge the candidate's cluster into this one
                            doOnce = true;
                            mergeC = c2;
                            // This break leaves only the scan over c2, so the candidate loop goes
                            // on and mergeC ends as the cluster matched for the last shared point.
                            break;
                        }
                    }
                }
            }
            if (doOnce) {
                for (CloudPoint p : mergeC.getPoints()) {
                    if (!c.isInCluster(p, null)) {
                        c.addPoint(p);
                    }
                }
                // Example: A and B share a point. For c=A, B's points are copied into A and B goes
                // into tbr. For c=B, A's points are copied into B, but B is already in tbr, so A
                // is not marked and A survives with the combined points.
                if (!tbr.contains(c)) {
                    tbr.add(mergeC);
                }
                doOnce = false;
                mergeC = null;
            }
        }
        for (Cluster clu: tbr) {
            clusters.remove(clu);
        }
    }

    /**
     * Same as the overload without a monitor, except that a stop or cancel request ends the work
     * early. In the first loop a break keeps the clusters built so far. In the merge pass a return
     * leaves absorbed clusters unremoved.
     */
    public void cluster(List<CloudPoint> cloudPoints, int minPoints, double radius, ProgressMonitor pm){
        this.minPoints = minPoints;
        this.radius = radius;
        this.cloudPoints = new ArrayList<>(cloudPoints);
        clusters = new ArrayList<>();
        for (CloudPoint point : this.cloudPoints){
            if (pm != null && (pm.shouldCancel() || pm.shouldStop())){
                break;
            }
            //If this point is already clustered, continue to the next
            if (!isClustered(point, pm)){
                //Else find the neighbor points
                CloudPoint[] neighborPoints = neighbors(point, pm);
                //If it has more neighbors than the minimum amount...
                if (neighborPoints != null && neighborPoints.length >= minPoints){
                    //If no point is already in a cluster...
                    if (!isAnyInCluster(neighborPoints, pm)){
                        //Create a new cluster with all neighbours
                        Cluster newCluster = new Cluster(Utils.toList(neighborPoints));
                        clusters.add(newCluster);
                        /*Else, if some point is already in a cluster, get that cluster and
                        add the points not already in that cluster */
                    } else {
                        Cluster cluster = findCluster(neighborPoints, pm);
                        // findCluster returns null on cancellation even though a clustered
                        // neighbour exists.
                        if (cluster != null) {
                            for (CloudPoint neighbor : neighborPoints) {
                                //If not in cluster, add it
                                if (!cluster.isInCluster(neighbor, pm)) {
                                    cluster.addPoint(neighbor);
                                }
                            }
                        }
                    }
                }
            }
        }

        List<Cluster> tbr = new ArrayList<>();
        boolean doOnce = false;
        Cluster mergeC = null;
        for (Cluster c : clusters) {
            if (pm != null && (pm.shouldCancel() || pm.shouldStop())){
                break;
            }
            for (CloudPoint candidate : c.getPoints()) {
                for (Cluster c2 : clusters) {
                    if (pm != null && (pm.shouldStop() || pm.shouldCancel())) {
                        // An early return skips the removal loop, so clusters may still hold both
                        // halves of a merge.
                        return;
                    }
                    if (c != c2) {
                        if (c2.isInCluster(candidate, pm)) {
                            //Merge the candidate's cluster into this one
                            doOnce = true;
                            mergeC = c2;
                            break;
                        }
                    }
                }
            }
            if (doOnce) {
                for (CloudPoint p : mergeC.getPoints()) {
                    if (pm != null && (pm.shouldCancel() || pm.shouldStop())){
                        return;
                    }
                    if (!c.isInCluster(p, pm)) {
                        c.addPoint(p);
                    }
                }
                if (!tbr.contains(c)) {
                    tbr.add(mergeC);
                }
                doOnce = false;
                mergeC = null;
            }
        }
        for (Cluster clu: tbr) {
            clusters.remove(clu);
        }
    }

    /**
     * Point2D counterpart of cluster, filling clusters2D. Membership here means a distance of
     * exactly zero between points.
     */
    protected void cluster2D(List<Point2D> points, int minPoints, double radius){
        this.minPoints = minPoints;
        this.radius = radius;
        this.points2D = new ArrayList<>(points);
        clusters2D = new ArrayList<>();
        for (Point2D point : this.points2D){
            if (!isClustered2D(point)){
                //Else find the neighbor points
                Point2D[] neighborPoints = neighbors2D(point);
                //If it has more neighbors than the minimum amount...
                if (neighborPoints.length >= minPoints){
                    //If no point is already in a cluster...
                    if (!isAnyInCluster2D(neighborPoints)){
                        //Create a new cluster with all neighbours
                        Cluster2D newCluster = new Cluster2D(Utils.toList(neighborPoints));
                        clusters2D.add(newCluster);
                        /*Else, if some point is already in a cluster, get that cluster and
                        add the points not already in that cluster */
                    } else {
                        Cluster2D cluster = findCluster2D(neighborPoints);
                        for (Point2D neighbor : neighborPoints) {
                            //If not in cluster, add it
                            if (!cluster.isInCluster(neighbor)) {
                                cluster.addPoint(neighbor);
                            }
                        }
                    }
                }
            }
        }

        List<Cluster2D> tbr = new ArrayList<>();
        boolean doOnce = false;
        Cluster2D mergeC = null;
        for (Cluster2D c : clusters2D) {
            for (Point2D candidate : c.getPoints()) {
                for (Cluster2D c2 : clusters2D) {
                    if (c != c2) {
                        if (c2.isInCluster(candidate)) {
                            //Merge the candidate's cluster into this one
                            doOnce = true;
                            mergeC = c2;
                            break;
                        }
                    }
                }
            }
            if (doOnce) {
                for (Point2D p : mergeC.getPoints()) {
                    if (!c.isInCluster(p)) {
                        c.addPoint(p);
                    }
                }
                if (!tbr.contains(c)) {
                    tbr.add(mergeC);
                }
                doOnce = false;
                mergeC = null;
            }
        }
        for (Cluster2D clu: tbr) {
            clusters2D.remove(clu);
        }
    }

    /**
     * Returns the point plus every point within radius, measured in 3D. Returns null if the
     * monitor asks to stop.
     */
    private CloudPoint[] neighbors(CloudPoint point, ProgressMonitor pm){
        List<CloudPoint> neighbors = new ArrayList<>();
        // The point is added here and is found again by the scan when radius is non-negative. An
        // isolated point therefore yields an array of length 2, and that length is what cluster
        // compares with minPoints.
        neighbors.add(point);
        for (CloudPoint np : cloudPoints){
            if (pm != null && (pm.shouldStop() || pm.shouldCancel())){
                return null;
            }
            // The test is inclusive, so a point exactly radius away counts as a neighbour.
            if (CoordinateUtils.distance3D(np.getCoordinate(), point.getCoordinate()) <= radius) {
                neighbors.add(np);
            }
        }
        CloudPoint[] neighborPoints = new CloudPoint[neighbors.size()];
        for (int i = 0; i < neighbors.size(); i++) {
            neighborPoints[i] = neighbors.get(i);
        }
        return neighborPoints;
    }

    /**
     * Builds the same neighbourhood in 2D from points2D, including the doubled entry for the point
     * itself.
     */
    private Point2D[] neighbors2D(Point2D point){
        List<Point2D> neighbors = new ArrayList<>();
        neighbors.add(point);
        for (Point2D np : points2D){
            Point2D p1 = np;
            if (p1.distance(point) <= radius) {
                neighbors.add(p1);
            }
        }
        Point2D[] neighborPoints = new Point2D[neighbors.size()];
        for (int i = 0; i < neighbors.size(); i++) {
            neighborPoints[i] = neighbors.get(i);
        }
        return neighborPoints;
    }

    /**
     * Linear search over all clusters. It returns false on cancellation, and the caller then gets
     * null from neighbors.
     */
    private boolean isClustered(CloudPoint point, ProgressMonitor pm){
        for (Cluster cluster : clusters){
            if (pm != null && (pm.shouldCancel() || pm.shouldStop())){
                return false;
            }
            if (cluster.isInCluster(point, pm)){
                return true;
            }
        }
        return false;
    }

    private boolean isClustered2D(Point2D point){
        for (Cluster2D cluster : clusters2D){
            Cluster2D c = cluster;
            if (c.isInCluster(point)){
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true as soon as any of the points matches a point of any cluster. It returns false
     * on cancellation.
     */
    private boolean isAnyInCluster(CloudPoint[] points, ProgressMonitor pm){
        for (CloudPoint point : points){
            if (pm != null && (pm.shouldCancel() || pm.shouldStop())){
                return false;
            }
            for (Cluster cluster : clusters) {
                if (pm != null && (pm.shouldCancel() || pm.shouldStop())){
                    return false;
                }
                if (cluster.isInCluster(point, pm)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isAnyInCluster2D(Point2D[] points){
        for (Point2D point : points){
                for (Cluster2D cluster : clusters2D){
                    Cluster2D c = cluster;
                        if (c.isInCluster(point)){
                            return true;
                        }
                    }
        }
                return false;
            }

    /**
     * The outer loop keeps running after a match, so the result is the first cluster, in list
     * order, that contains the last matching point of the array. If nothing matches, or on
     * cancellation, the result is null.
     */
    private Cluster findCluster(CloudPoint[] points, ProgressMonitor pm){
        Cluster cluster = null;
        for (CloudPoint point : points){
            for (Cluster c : clusters){
                if (pm != null && (pm.shouldStop() || pm.shouldCancel())){
                    return null;
                }
                if (c.isInCluster(point, pm)){
                    cluster = c;
                    break;
                }
            }
        }
        return cluster;
    }

    /**
     * Same search over clusters2D, with the same choice of cluster and null when nothing matches.
     */
    private Cluster2D findCluster2D(Point2D[] points){
        Cluster2D cluster = null;
        for (Point2D point : points){
                for (Cluster2D c : clusters2D){
                    Cluster2D cluster2D = c;
                        if (cluster2D.isInCluster(point)){
                            cluster = cluster2D;
                            break;
                        }
                    }
        }
        return cluster;
    }

    /**
     * Returns the live field list, not a copy.
     */
    public List<Cluster> getClusters() {
        return clusters;
    }

    /**
     * Greedy merge: each cluster not yet absorbed repeatedly takes in the nearest unabsorbed
     * cluster while that distance is at most maxDistance. Distance is whatever Points3D.distance
     * reports between the growing point set and each candidate. The result is sorted by size,
     * largest first.
     */
    public List<Cluster> mergeClusters(double maxDistance) {
        List<Cluster> clusters2 = new ArrayList<>();

        boolean[] mergedClusters = new boolean[clusters.size()];
        Arrays.fill(mergedClusters, false);

        for (int i = 0; i < clusters.size(); i++) {
            if (!mergedClusters[i]) {
                List<CloudPoint> clusterPoints = new ArrayList<>();
                clusterPoints.addAll(clusters.get(i).getPoints());
                List<Integer> indexes = new ArrayList<>();
                indexes.add(i);

                boolean finish = false;
                // Distances are recomputed on every round because clusterPoints grows with each
                // absorption.
                while (!finish) {
                    Double minDistance = null;
                    Integer minDistanceCluster = null;
                    for (int j = 0; j < clusters.size(); j++) {
                        if ((i != j) && (!mergedClusters[j])) {
                            double distance = Points3D.distance(toCoordinates(clusterPoints),
                                    toCoordinates(clusters.get(j).getPoints()), CoordinateModel.CM_3D);
                            if (minDistance == null || distance < minDistance) {
                                minDistance = distance;
                                minDistanceCluster = j;
                            }
                        }
                    }
                    // The loop stops when no candidate is left or the nearest one is farther than
                    // maxDistance. For example, with maxDistance 2 and nearest distances 1.5 then
                    // 3, one cluster is absorbed and the next round stops.
                    if (minDistanceCluster == null || minDistance > maxDistance) {
                        finish = true;
                    } else {
                        clusterPoints.addAll(clusters.get(minDistanceCluster).getPoints());
                        mergedClusters[minDistanceCluster] = true;
                    }
                }
                // The new Cluster keeps clusterPoints itself, not a copy.
                clusters2.add(new Cluster(clusterPoints));
            }
        }
        return getClustersBySize(clusters2);
    }

    /**
     * Monitored version of mergeClusters. A distance computation that throws leaves distance at
     * -1, so that candidate is skipped for this round. A stop request inside the candidate scan
     * returns null. A stop request in the outer loops breaks out and returns the clusters gathered
     * so far.
     */
    public List<Cluster> mergeClusters(double maxDistance, ProgressMonitor pm) {
        List<Cluster> clusters2 = new ArrayList<>();

        boolean[] mergedClusters = new boolean[clusters.size()];
        Arrays.fill(mergedClusters, false);

        for (int i = 0; i < clusters.size(); i++) {
            if (pm != null && (pm.shouldStop() || pm.shouldCancel())) {
                break;
            }
            if (!mergedClusters[i]) {
                List<CloudPoint> clusterPoints = new ArrayList<>();
                clusterPoints.addAll(clusters.get(i).getPoints());
                List<Integer> indexes = new ArrayList<>();
                indexes.add(i);

                boolean finish = false;
                while (!finish) {
                    if (pm != null && (pm.shouldStop() || pm.shouldCancel())) {
                        // Breaking here still adds the partly merged cluster below.
                        break;
                    }
                    Double minDistance = null;
                    Integer minDistanceCluster = null;
                    for (int j = 0; j < clusters.size(); j++) {
                        if (pm != null && (pm.shouldStop() || pm.shouldCancel())) {
                            return null;
                        }
                        if ((i != j) && (!mergedClusters[j])) {
                            double distance = -1;
                            try {
                                distance = Points3D.distance(toCoordinates(clusterPoints),
                                        toCoordinates(clusters.get(j).getPoints()), CoordinateModel.CM_3D, pm);
                            } catch (Exception e){
                                //do not care
                            }
                            // -1 marks a failed computation, so it can never be chosen as the
                            // minimum.
                            if (distance != -1 && (minDistance == null || distance < minDistance)) {
                                minDistance = distance;
                                minDistanceCluster = j;
                            }
                        }
                    }
                    if (minDistanceCluster == null || minDistance > maxDistance) {
                        finish = true;
                    } else {
                        clusterPoints.addAll(clusters.get(minDistanceCluster).getPoints());
                        mergedClusters[minDistanceCluster] = true;
                    }
                }
                clusters2.add(new Cluster(clusterPoints));
            }
        }
        return getClustersBySize(clusters2);
    }

    /**
     * Returns a cluster list ordered by cluster sizes (descending).
     * The given list is emptied.
     */
    public static List<Cluster> getClustersBySize(List<Cluster> clusters){
        // Selection by repeated maximum, quadratic in the cluster count. remove(Object) relies on
        // Cluster's inherited identity equality.
        List<Cluster> clusters2 = new ArrayList<>();
        while (clusters.size() > 0){
            Cluster largestCluster = null;
            for (Cluster cluster : clusters){
                // The comparison is strict, so among clusters of equal size the earliest one is
                // taken first. For example, sizes [3,5,5] give [5 (second),5 (third),3].
                if (largestCluster == null || cluster.getNumPoints() > largestCluster.getNumPoints()){
                    largestCluster = cluster;
                }
            }
            clusters2.add(largestCluster);
            clusters.remove(largestCluster);
        }
        return clusters2;
    }

    /**
     * Same greedy merge over clusters2D. The result is not sorted, and clusters2D itself is left
     * unchanged.
     */
    public List<Cluster2D> mergeClusters2D(double maxDistance) {
        List<Cluster2D> clusters = new ArrayList<>();

        boolean[] mergedClusters = new boolean[clusters2D.size()];
        Arrays.fill(mergedClusters, false);

        for (int i = 0; i < clusters2D.size(); i++) {
            if (!mergedClusters[i]) {
                List<Point2D> clusterPoints = new ArrayList<>();
                clusterPoints.addAll(clusters2D.get(i).getPoints());
                List<Integer> indexes = new ArrayList<>();
                indexes.add(i);

                boolean finish = false;
                while (!finish) {
                    Double minDistance = null;
                    Integer minDistanceCluster = null;
                    for (int j = 0; j < clusters2D.size(); j++) {
                        if ((i != j) && (!mergedClusters[j])) {
                            // Each 2D point becomes a Coord2dDouble, while the distance call is
                            // given CoordinateModel.CM_3D.
                            double distance = Points3D.distance(toCoordinates2D(clusterPoints),
                                    toCoordinates2D(clusters2D.get(j).getPoints()), CoordinateModel.CM_3D);
                            if (minDistance == null || distance < minDistance) {
                                minDistance = distance;
                                minDistanceCluster = j;
                            }
                        }
                    }
                    if (minDistanceCluster == null || minDistance > maxDistance) {
                        finish = true;
                    } else {
                        clusterPoints.addAll(clusters2D.get(minDistanceCluster).getPoints());
                        mergedClusters[minDistanceCluster] = true;
                    }
                }
                clusters.add(new Cluster2D(clusterPoints));
            }
        }
        return clusters;
    }

    /**
     * Copies each point's coordinate, keeping the input order.
     */
    private static List<Coordinate> toCoordinates(List<CloudPoint> points){
        List<Coordinate> coordinates = new ArrayList<>();
        for (CloudPoint point : points){
            coordinates.add(point.getCoordinate());
        }
        return coordinates;
    }

    /**
     * Wraps each Point2D's x and y in a Coord2dDouble for the distance calls.
     */
    private static List<Coordinate> toCoordinates2D(List<Point2D> points2D){
        List<Coordinate> coordinates = new ArrayList<>();
        for (Point2D point2D : points2D){
            coordinates.add(new Coord2dDouble(point2D.getX(), point2D.getY()));
        }
        return coordinates;
    }

    /**
     * Inner, non-static class, so each instance belongs to a DBSCAN object. Its points list is
     * held by reference and grown in place by addPoint.
     */
    public class Cluster {
        protected List<CloudPoint> points;

        public Cluster() {
        }

        /**
         * A null list leaves points unset. Of the methods here, only getNumPoints checks for that.
         */
        public Cluster(List<CloudPoint> points) {
            if (points != null){
                this.points = points;
            }
        }

        public int getNumPoints(){
            if (points != null){
                return points.size();
            } else {
                return 0;
            }
        }

        public List<CloudPoint> getPoints(){
            return points;
        }

        public List<Coord3dDouble> getCoordinates(){
            return PointsUtils.toCoordinates(points);
        }

        /**
         * Compares coordinates with isEqual3D, so distinct CloudPoint objects at the same position
         * count as members. It returns false on cancellation.
         */
        public boolean isInCluster(CloudPoint point, ProgressMonitor pm){
            for (CloudPoint p : points){
                if (pm != null && (pm.shouldCancel() || pm.shouldStop())){
                    return false;
                }
                if (p.getCoordinate().isEqual3D(point.getCoordinate())){
                    return true;
                }
            }
            return false;
        }

        public void addPoint(CloudPoint point){
            points.add(point);
        }

        /**
         * Takes the centre of the bounds that Utils.getBounds computes for the points, or returns
         * null when those bounds are invalid.
         */
        protected Coord3dDouble getClusterCenter(){
            SpatialBounds bounds = Utils.getBounds(points);
            if (bounds.isInvalid()){
                return null;
            } else {
                return bounds.getCenter3D();
            }
        }

        /**
         * Proximity test with a fixed tolerance of 0.1 in coordinate units, rather than exact
         * equality.
         */
        protected boolean contains(Coord3dDouble point){
            for (CloudPoint p : points){
                if (CoordinateUtils.distance3D(p.getCoordinate(), point) <= 0.1){
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Static 2D counterpart of Cluster that holds Point2D values by reference.
     */
    public static class Cluster2D {
        protected List<Point2D> points;

        public Cluster2D() {
        }

        public Cluster2D(List<Point2D> points) {
            if (points != null){
                this.points = points;
            }
        }

        /**
         * Unlike Cluster, this has no guard for a null points list.
         */
        public int getNumPoints(){
            return points.size();
        }

        public List<Point2D> getPoints(){
            return points;
        }

        /**
         * Requires an exact zero distance, so only identical x and y values match.
         */
        public boolean isInCluster(Point2D point){
            for (Point2D p : points){
                    if (p.distance(point) == 0){
                        return true;
                    }
                }
                return false;
            }

        public void addPoint(Point2D point){
            points.add(point);
        }

        /**
         * Same centre logic as Cluster, but uses Utils.getBounds2D and still returns a 3D centre.
         */
        protected Coord3dDouble getClusterCenter(){
            SpatialBounds bounds = Utils.getBounds2D(points);
            if (bounds.isInvalid()){
                return null;
            } else {
                return bounds.getCenter3D();
            }
        }
    }
}
