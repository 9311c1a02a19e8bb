package com.torvibex.app.ext.feature_detection.math_tools;

import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.tool.progress.ProgressMonitor;

import java.util.ArrayList;
import java.util.List;

/**
 * Groups points by growing regions. A point joins a cluster when it lies within radius of any
 * point already in it, so chains of close points end up in one cluster. Each growth pass compares
 * every remaining point with every cluster point.
 */
public class Clustering {

    /**
     * @return A list containing the list of points per cluster
     */
    public static List<List<Coord3dDouble>> getClusters2D(List<Coord3dDouble> coordinates3D, double radius, int minNPoints, ProgressMonitor progressMonitor){

        // Works on a copy so the removals below never change the caller's list.
        List<Coord3dDouble> boundary = new ArrayList<>(coordinates3D);
        List<List<Coord3dDouble>> clusters = new ArrayList<>();

        // while there are still points
        while(!boundary.isEmpty()){

            // checks if the user wants to stop
            if(progressMonitor != null && (progressMonitor.shouldStop() ||progressMonitor.shouldCancel())){
                // On stop, the clusters completed so far are returned and no new cluster is
                // started.
                break;
            }

            // new cluster
            List<Coord3dDouble> cluster = new ArrayList<>();
            // Add the first point of the boundary
            cluster.add(boundary.get(0));
            // we remove it from the boundaries
            boundary.remove(0);

            // The cluster keeps on expanding until no point's added
            boolean stillExpanding = true;

            while(stillExpanding) {

                // checks if the user wants to stop
                if(progressMonitor != null && (progressMonitor.shouldStop() ||progressMonitor.shouldCancel())){
                    // Leaves the current cluster partly grown. It is still kept below if it
                    // reaches minNPoints.
                    break;
                }

                stillExpanding = false;

                List<Coord3dDouble> additionalPointsPerIteration = new ArrayList<>();

                // checks if a new point is close enough to the cluster to be added to it
                for (Coord3dDouble point : boundary) {

                    // checks if the user wants to stop
                    if(progressMonitor != null && (progressMonitor.shouldStop() ||progressMonitor.shouldCancel())){
                        // The remaining boundary points go unchecked in this pass. The check at
                        // the top of the while loop then ends growth.
                        break;
                    }

                    boolean addToCluster = false;

                    // checks if it is close enough to the cluster
                    for(Coord3dDouble clusterPoint : cluster){

                        // checks if the user wants to stop
                        if(progressMonitor != null && (progressMonitor.shouldStop() || progressMonitor.shouldCancel())){
                            break;
                        }

                        // Only x and y are compared, so points far apart in z but close in plan
                        // still join.
                        if(CoordinateUtils.distance2D(clusterPoint, point) <= radius){
                            addToCluster = true;
                            break;
                        }
                    }


                    if(addToCluster){
                        stillExpanding = true;
                        additionalPointsPerIteration.add(point);
                    }
                }

                // The cluster is extended with all the points added in this iteration
                if(stillExpanding){
                    // Points are gathered first and merged after the scan, because the boundary
                    // cannot be changed while it is being iterated. Points added here are compared
                    // with the boundary only in the next pass.
                    cluster.addAll(additionalPointsPerIteration);
                    // removeAll matches by equals, so every boundary element equal to an added
                    // point is removed too.
                    boundary.removeAll(additionalPointsPerIteration);
                }

            }

            /*
             * Here the cluster is complete, we check if it is big enough
             */
            if(cluster.size() >= minNPoints){
                clusters.add(cluster);
            }
        }

        return clusters;
    }

    /**
     * Same growth as getClusters2D, comparing the x/y of each point's coordinate. The monitor is
     * checked only between clusters, so a large cluster always finishes growing.
     */
    public static List<List<CloudPoint>> getClustersPoints2D(List<CloudPoint> coordinates, double radius, int minNPoints, ProgressMonitor progressMonitor){

        List<CloudPoint> boundary = new ArrayList<>(coordinates);
        List<List<CloudPoint>> clusters = new ArrayList<>();

        // while there are still points
        while(!boundary.isEmpty()){

            if(progressMonitor != null && (progressMonitor.shouldCancel() || progressMonitor.shouldStop())){
                break;
            }

            // new cluster
            List<CloudPoint> cluster = new ArrayList<>();
            // Add the first point of the boundary
            cluster.add(boundary.get(0));
            // we remove it from the boundaries
            boundary.remove(0);

            // The cluster keeps on expanding until no point's added
            boolean stillExpanding = true;

            while(stillExpanding) {

                stillExpanding = false;

                List<CloudPoint> additionalPointsPerIteration = new ArrayList<>();

                // checks if a new point is close enough to the cluster to be added to it
                for (CloudPoint point : boundary) {

                    boolean addToCluster = false;

                    // checks if it is close enough to the cluster
                    for(CloudPoint clusterPoint : cluster){

                        if(CoordinateUtils.distance2D(clusterPoint.getCoordinate(), point.getCoordinate()) <= radius){
                            addToCluster = true;
                            break;
                        }
                    }

                    if(addToCluster){
                        stillExpanding = true;
                        additionalPointsPerIteration.add(point);
                    }
                }

                // The cluster is extended with all the points 'added in this iteration
                if(stillExpanding){
                    cluster.addAll(additionalPointsPerIteration);
                    boundary.removeAll(additionalPointsPerIteration);
                }
            }

            /*
             * Here the cluster is complete, we check if it is big enough
             */
            if(cluster.size() >= minNPoints){
                clusters.add(cluster);
            }
        }

        return clusters;
    }

    /**
     * Same growth for plain 2D coordinates. Stop and cancel are honoured only between clusters.
     */
    public static List<List<Coord2dDouble>> getClustersCoordinates2D(List<Coord2dDouble> coordinates, double radius, int minNPoints, ProgressMonitor progressMonitor){

        List<Coord2dDouble> boundary = new ArrayList<>(coordinates);
        List<List<Coord2dDouble>> clusters = new ArrayList<>();

        // while there are still points
        while(!boundary.isEmpty()){

            if(progressMonitor != null && (progressMonitor.shouldCancel() || progressMonitor.shouldStop())){
                break;
            }

            // new cluster
            List<Coord2dDouble> cluster = new ArrayList<>();
            // Add the first point of the boundary
            cluster.add(boundary.get(0));
            // we remove it from the boundaries
            boundary.remove(0);

            // The cluster keeps on expanding until no point's added
            boolean stillExpanding = true;

            while(stillExpanding) {

                stillExpanding = false;

                List<Coord2dDouble> additionalPointsPerIteration = new ArrayList<>();

                // checks if a new point is close enough to the cluster to be added to it
                for (Coord2dDouble point : boundary) {

                    boolean addToCluster = false;

                    // checks if it is close enough to the cluster
                    for(Coord2dDouble clusterPoint : cluster){

                        if(CoordinateUtils.distance2D(clusterPoint, point) <= radius){
                            addToCluster = true;
                            break;
                        }
                    }

                    if(addToCluster){
                        stillExpanding = true;
                        additionalPointsPerIteration.add(point);
                    }
                }

                // The cluster is extended with all the points 'added in this iteration
                if(stillExpanding){
                    cluster.addAll(additionalPointsPerIteration);
                    boundary.removeAll(additionalPointsPerIteration);
                }
            }

            /*
             * Here the cluster is complete, we check if it is big enough
             */
            if(cluster.size() >= minNPoints){
                clusters.add(cluster);
            }
        }

        return clusters;
    }

    /**
     * Compute the clusters based on the Euclidian distance between points.
     *
     * @param coordinates3D List of coordinates representing points
     * @param radius Minimum distance to belong to the same cluster
     * @param minNPoints Minimum number of points for a group of points to be considered a cluster
     *
     * @return A list of clusters. Each cluster is a list of coordinates.
     */
    public static List<List<Coord3dDouble>> getClusters3DSAVE(List<Coord3dDouble> coordinates3D, double radius, int minNPoints){

        // Null input gives null and empty input gives an empty list. There is no monitor, so a
        // call cannot be cancelled.
        if(coordinates3D == null){
            return null;
        }

        List<Coord3dDouble> boundary = new ArrayList<>(coordinates3D);
        List<List<Coord3dDouble>> clusters = new ArrayList<>();

        // while there are still points
        while(!boundary.isEmpty()){

            // new cluster
            List<Coord3dDouble> cluster = new ArrayList<>();
            // Add the first point of the boundary
            cluster.add(boundary.get(0));
            // we remove it from the boundaries
            boundary.remove(0);

            // The cluster keeps on expanding until no point's added
            boolean stillExpanding = true;

            while(stillExpanding) {

                stillExpanding = false;

                List<Coord3dDouble> additionalPointsPerIteration = new ArrayList<>();

                // checks if a new point is close enough to the cluster to be added to it
                for (Coord3dDouble point : boundary) {

                    boolean addToCluster = false;

                    // checks if it is close enough to the cluster
                    for(Coord3dDouble clusterPoint : cluster){

                        // Uses full 3D distance, so points close in plan but far apart in z stay
                        // apart.
                        if(CoordinateUtils.distance3D(clusterPoint, point) <= radius){
                            addToCluster = true;
                            break;
                        }
                    }

                    if(addToCluster){
                        stillExpanding = true;
                        additionalPointsPerIteration.add(point);
                    }
                }

                // The cluster is extended with all the points added in this iteration
                if(stillExpanding){
                    cluster.addAll(additionalPointsPerIteration);
                    boundary.removeAll(additionalPointsPerIteration);
                }

            }

            /*
             * Here the cluster is complete, we check if it is big enough
             */
            if(cluster.size() >= minNPoints){
                clusters.add(cluster);
            }
        }

        return clusters;
    }


    /**
     * Same as getClusters3DSAVE, but stops on request. The cluster in progress at that moment is
     * still kept if it has minNPoints.
     */
    public static List<List<Coord3dDouble>> getClusters3D(List<Coord3dDouble> coordinates3D, double radius, int minNPoints, ProgressMonitor progressMonitor){

        if(coordinates3D == null){
            return null;
        }

        List<Coord3dDouble> boundary = new ArrayList<>(coordinates3D);
        List<List<Coord3dDouble>> clusters = new ArrayList<>();

        // while there are still points
        while(!boundary.isEmpty()){

            if(progressMonitor != null && (progressMonitor.shouldCancel() || progressMonitor.shouldStop())){
                break;
            }

            // new cluster
            List<Coord3dDouble> cluster = new ArrayList<>();
            // Add the first point of the boundary
            cluster.add(boundary.get(0));
            // we remove it from the boundaries
            boundary.remove(0);

            // The cluster keeps on expanding until no point's added
            boolean stillExpanding = true;

            while(stillExpanding) {

                if(progressMonitor != null && (progressMonitor.shouldCancel() || progressMonitor.shouldStop())){
                    break;
                }

                stillExpanding = false;

                List<Coord3dDouble> additionalPointsPerIteration = new ArrayList<>();

                // checks if a new point is close enough to the cluster to be added to it
                for (Coord3dDouble point : boundary) {

                    boolean addToCluster = false;

                    // checks if it is close enough to the cluster
                    for(Coord3dDouble clusterPoint : cluster){

                        if(CoordinateUtils.distance3D(clusterPoint, point) <= radius){
                            addToCluster = true;
                            break;
                        }
                    }

                    if(addToCluster){
                        stillExpanding = true;
                        additionalPointsPerIteration.add(point);
                    }
                }

                // The cluster is extended with all the points 'added in this iteration
                if(stillExpanding){
                    cluster.addAll(additionalPointsPerIteration);
                    boundary.removeAll(additionalPointsPerIteration);
                }
            }

            /*
             * Here the cluster is complete, we check if it is big enough
             */
            if(cluster.size() >= minNPoints){
                clusters.add(cluster);
            }
        }

        return clusters;
    }

    /**
     * WARNING The coordinate model has to be 3D or 3DM
     */
    public static List<List<CloudPoint>> getClusters3DPoints(List<CloudPoint> coordinates, double radius, int minNPoints, ProgressMonitor progressMonitor){

        if(coordinates == null){
            return null;
        }

        List<CloudPoint> boundary = new ArrayList<>(coordinates);
        List<List<CloudPoint>> clusters = new ArrayList<>();

        // while there are still points
        while(!boundary.isEmpty()){

            if(progressMonitor != null && (progressMonitor.shouldCancel() || progressMonitor.shouldStop())){
                break;
            }

            // new cluster
            List<CloudPoint> cluster = new ArrayList<>();
            // Add the first point of the boundary
            cluster.add(boundary.get(0));
            // we remove it from the boundaries
            boundary.remove(0);

            // The cluster keeps on expanding until no point's added
            boolean stillExpanding = true;

            while(stillExpanding) {

                if(progressMonitor != null && (progressMonitor.shouldCancel() || progressMonitor.shouldStop())){
                    break;
                }

                stillExpanding = false;

                List<CloudPoint> additionalPointsPerIteration = new ArrayList<>();

                // checks if a new point is close enough to the cluster to be added to it
                for (CloudPoint point : boundary) {

                    boolean addToCluster = false;

                    // checks if it is close enough to the cluster
                    for(CloudPoint clusterPoint : cluster){

                        // Closeness here is whatever getDistance measures between two cloud
                        // points.
                        if(clusterPoint.getDistance(point) <= radius){
                            addToCluster = true;
                            break;
                        }
                    }

                    if(addToCluster){
                        stillExpanding = true;
                        additionalPointsPerIteration.add(point);
                    }
                }

                // The cluster is extended with all the points 'added in this iteration
                if(stillExpanding){
                    cluster.addAll(additionalPointsPerIteration);
                    boundary.removeAll(additionalPointsPerIteration);
                }
            }

            /*
             * Here the cluster is complete, we check if it is big enough
             */
            if(cluster.size() >= minNPoints){
                clusters.add(cluster);
            }
        }

        return clusters;
    }


    /**
     * Get the points from the coordinate3D parameter that are 'connected' to the seed point given.
     */
    public static List<Coord3dDouble> getClusters(List<Coord3dDouble> coordinates3D, Coord3dDouble seed, double radius, int minNPoints){

        // The seed does not have to be in the list. Only points from the list are gathered around
        // it.
        List<Coord3dDouble> boundary = new ArrayList<>(coordinates3D);

        // new cluster
        List<Coord3dDouble> cluster = new ArrayList<>();
        // Start the cluster with the seed point
        cluster.add(seed);

        // The cluster keeps on expanding until no point's added
        boolean stillExpanding = true;

        while(stillExpanding) {

            stillExpanding = false;

            List<Coord3dDouble> additionalPointsPerIteration = new ArrayList<>();

            // checks if a new point is close enough to the cluster to be added to it
            for (Coord3dDouble point : boundary) {

                boolean addToCluster = false;

                // checks if it is close enough to the cluster
                for(Coord3dDouble clusterPoint : cluster){

                    // Only x and y are compared, even though the points are 3D.
                    if(CoordinateUtils.distance2D(clusterPoint, point) <= radius){
                        addToCluster = true;
                        break;
                    }
                }

                if(addToCluster){
                    additionalPointsPerIteration.add(point);
                }
            }

            // The cluster is extended with all the points added in this iteration if there is at least minNPoints to add
            if(!additionalPointsPerIteration.isEmpty() && additionalPointsPerIteration.size() >= minNPoints){
                stillExpanding = true;
                cluster.addAll(additionalPointsPerIteration);
                boundary.removeAll(additionalPointsPerIteration);
            }
        }

        // remove(Object) drops the first element equal to the seed.
        cluster.remove(seed);

        return cluster;
    }


}
