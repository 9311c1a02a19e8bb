package com.torvibex.app.ext.feature_detection.cables;

import com.torvibex.app.ext.feature_detection.math_tools.Cluster;
import com.torvibex.app.ext.feature_detection.math_tools.Equation2D;
import com.torvibex.app.ext.feature_detection.math_tools.Points3D;
import com.torvibex.app.ext.feature_detection.math_tools.Rotations;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Works in a frame rotated so the direction between the first two anchors lies along Y. Slices are
 * thin in Y (sliceHeight) and wide in X and Z (searchRadius). Anchors are stored in that rotated
 * frame and rotated back whenever they are returned.
 */
public class Slice {

    private List<Coord3dDouble> anchors;
    private double angle;
    //Settings
    private double searchRadius;//the radius in which we look for points around an anchor.
    private int minPoints; // minimum point per cluster, passed to DBScan algorithm.
    private double sliceHeight;

    /**
     * Creates a slice oriented along the direction of two anchors
     * @param anchors first two anchors, defining the slice direction
     * @param searchBounds coordinate stored (rotated) as the first anchor of this slice
     * @param searchRadius radius in which points are searched around an anchor
     * @param sliceHeight height of the slice
     * @param minPoints minimum points per cluster
     */
    public Slice(Coord3dDouble[] anchors, Coordinate searchBounds, double searchRadius, double sliceHeight, int minPoints){
        this.searchRadius = searchRadius;
        this.sliceHeight = sliceHeight;
        this.minPoints = minPoints;

        Coord3dDouble cd1 = anchors[0];
        Coord3dDouble cd2 = anchors[1];

        // Every stored anchor, point list and search box in this class must be rotated by this
        // same angle before being compared.
        this.angle = (new Equation2D(cd1, cd2)).getAngleToY();
        // The rotated searchBounds is the first stored anchor. removeCloseAnchors therefore
        // rejects new anchors close to it in XZ.
        Coord3dDouble bm = Rotations.rotateCoordinates3D(searchBounds, this.angle);

        //store values
        this.anchors = new ArrayList<>();
        this.anchors.add(bm);

    }


    /**
     * This method obtains new anchors which may lie on the slice, using points
     * returned by the given CableDetector
     * @param cd detector providing the points
     * @param cd1 Coordinate around which new anchors are searched
     * @return new anchors that lie on this slice
     */
    protected Coord3dDouble[] getNewAnchors(CableDetector cd, Coord3dDouble cd1) {

        List<CloudPoint> ptList = null;
        // The slice box is built in the rotated frame around cd1: 2*searchRadius in X and Z,
        // sliceHeight in Y. With radius 1 and sliceHeight 0.5 that is 2 x 0.5 x 2.
        SpatialBounds rotBounds = createSearchBounds(Rotations.rotateCoordinates3D(cd1, this.angle),
                this.sliceHeight, this.searchRadius);
        // All eight box corners are rotated back and re-boxed. The result is an axis-aligned box around
        // the slice box in the unrotated frame, so it is larger and needs the filtering below.
        SpatialBounds sb = SpatialBounds.fromCoordinateList(Rotations.rotateBackCoordinates3D(Arrays.asList(new Coord3dDouble[]{
                new Coord3dDouble(rotBounds.getMinX(), rotBounds.getMinY(), rotBounds.getMinZ()),
                new Coord3dDouble(rotBounds.getMinX(), rotBounds.getMaxY(), rotBounds.getMinZ()),
                new Coord3dDouble(rotBounds.getMaxX(), rotBounds.getMinY(), rotBounds.getMinZ()),
                new Coord3dDouble(rotBounds.getMaxX(), rotBounds.getMaxY(), rotBounds.getMinZ()),
                //top
                new Coord3dDouble(rotBounds.getMinX(), rotBounds.getMinY(), rotBounds.getMaxZ()),
                new Coord3dDouble(rotBounds.getMinX(), rotBounds.getMaxY(), rotBounds.getMaxZ()),
                new Coord3dDouble(rotBounds.getMaxX(), rotBounds.getMinY(), rotBounds.getMaxZ()),
                new Coord3dDouble(rotBounds.getMaxX(), rotBounds.getMaxY(), rotBounds.getMaxZ())
        }), this.angle).toArray(new Coord3dDouble[8]));
        try {
            ptList = cd.getPoints(sb);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null means no points could be fetched. This differs from the empty array returned
        // further down when clustering finds nothing.
        if (ptList==null || ptList.size()==0) return null;


        // cd1 must be in the same rotated frame as rPtList before the distance tests.
        cd1 = Rotations.rotateCoordinates3D(cd1, this.angle);
        List<CloudPoint> rPtList = Rotations.rotate(ptList, this.angle);

        //Do the filtering because the whole "ptList" geometry
        //is now rotated hence a box is insufficient to describe our
        //search, so we're filtering it 'manually'.

        List<CloudPoint> rPtList2 = new ArrayList<CloudPoint>();
        for (CloudPoint pt : rPtList) {
            if (rotBounds.contains3D(pt.getCoordinate())) {
                // The test is strict, so points exactly at searchRadius are dropped.
                if (CoordinateUtils.distance3D(cd1, pt.getCoordinate()) < this.searchRadius) {
                    rPtList2.add(pt);
                }
            }
        }
        if (rPtList2.size()==0) {
            Message.print("DetectorCables", "No points found in neighbourhood of cable.");
            return null;
        }


        //Perform clustering using DBScan
        DBSCAN db = new DBSCAN();
        db.cluster(rPtList2, this.minPoints, this.sliceHeight);

        Cluster parallelAnchorCluster = null;
        double parallelAnchorClusterDist = 0;
        // The cluster closest to cd1 becomes the reference. On equal distances the first cluster
        // in list order is kept.
        for (Cluster c : db.getClusters()) {
            double testDist = Points3D.distance(cd1, c.getPoints());
            //choose closest cluster. Later we'll be deciding by removing
            //the clusters which don't have a similar size, hence we can think
            //of this cluster as a 'parallel' point, even though
            //we still need to verify.
            if (parallelAnchorCluster == null || testDist<parallelAnchorClusterDist) {
                parallelAnchorCluster = c;
                parallelAnchorClusterDist = testDist;
            }
        }

        if (parallelAnchorCluster==null) {
            Message.print("DetectorCables", "No parallel anchor points found.");
            // An empty array, not null: points were found but formed no cluster.
            return new Coord3dDouble[0];
        }

        //Create list of anchors from clusters which have a similar radius on the slice,
        // and are at least sliceHeight away from any other cluster
        double currPointHeight = this.clusterRadiusOnSlice(parallelAnchorCluster);
        double distToNearest = this.sliceHeight;
        List<Coord3dDouble> okParallelAnchors = new ArrayList<>();

        for (Cluster c : db.getClusters()) {
            // The reference cluster is never returned as an anchor itself.
            if (c==parallelAnchorCluster) continue;
            double ptHeight = this.clusterRadiusOnSlice(c);

            if (Math.abs(ptHeight-currPointHeight)>=sliceHeight*0.5)
                continue;

            Double distToNearestCluster = Slice.nearestClusterDistance(c, db.getClusters());
            if (distToNearestCluster==null) continue;
            // Cluster centres are compared in 3D, against all clusters including the reference. A
            // cluster with any neighbour closer than sliceHeight is dropped.
            if (distToNearestCluster<distToNearest) continue;//skip clusters too close to another cluster
            Coord3dDouble newAnchPt = c.getClusterCenter().getCoordinate();
            okParallelAnchors.add(newAnchPt);
        }
        // This runs before the new anchors are stored, so they are checked against earlier anchors
        // and not against themselves.
        this.removeCloseAnchors(okParallelAnchors, this.sliceHeight);
        //add anchors to internal list
        this.anchors.addAll(okParallelAnchors);
        //rotate back and return
        okParallelAnchors = Rotations.rotateBackCoordinates3D(okParallelAnchors, this.angle);


        return okParallelAnchors.toArray(new Coord3dDouble[okParallelAnchors.size()]);
    }


    /**
     * Variant without a reference cluster or size and spacing checks: every cluster centre becomes
     * an anchor. Returns null when no points are found, and an empty array when no cluster forms.
     */
    protected Coord3dDouble[] getNewAnchors2(CableDetector cd, Coord3dDouble cd1) {

        List<CloudPoint> ptList = null;
        SpatialBounds sb = SpatialBounds.fromCoordinateList(new Coord3dDouble[]{cd1});
        sb.extendMargin(this.searchRadius, true);

        try {
            ptList = cd.getPoints(sb);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (ptList==null || ptList.size()==0) return null;

        cd1 = Rotations.rotateCoordinates3D(cd1, this.angle);
        // Rebuilt around the rotated cd1, so here the filter box is the exact slice box in the
        // rotated frame. getNewAnchors uses an enlarged re-boxed extent instead.
        sb = createSearchBounds(cd1, this.sliceHeight, this.searchRadius);
        List<CloudPoint> rPtList = Rotations.rotate(ptList, this.angle);

        //Do the filtering because the whole ptList geometry
        //is now rotated hence MBR is insufficient to describe our
        //search.
        List<CloudPoint> rPtList2 = new ArrayList<CloudPoint>();
        for (CloudPoint pt : rPtList) {
            if (sb.contains3D(pt.getCoordinate())) {
                if (CoordinateUtils.distance3D(cd1, pt.getCoordinate()) < this.searchRadius) {
                    rPtList2.add(pt);
                }
            }
        }
        if (rPtList2.size()==0) {
            return null;
        }

        //cluster here
        DBSCAN db = new DBSCAN();
        db.cluster(rPtList2, this.minPoints, this.sliceHeight);

        //create list of anchors from the centres of all clusters.
        List<Coord3dDouble> okParallelAnchors = new ArrayList<Coord3dDouble>();
        for (Cluster c : db.getClusters()) {

            Coord3dDouble newAnchPt = c.getClusterCenter().getCoordinate();
            okParallelAnchors.add(newAnchPt);

        }
        //add anchors to internal list
        this.anchors.addAll(okParallelAnchors);
        //rotate back and return
        okParallelAnchors = Rotations.rotateBackCoordinates3D(okParallelAnchors, this.angle);


        return okParallelAnchors.toArray(new Coord3dDouble[okParallelAnchors.size()]);
    }


    /**
     * Finds the distance to nearest cluster
     */
    private static Double nearestClusterDistance(Cluster cluster, List<Cluster> clusters) {
        Double distance = null;
        for(Cluster c : clusters){
            if(c != cluster){
                Double testDistance = CoordinateUtils.distance3D(c.getClusterCenter().getCoordinate(),
                        cluster.getClusterCenter().getCoordinate());
                if(distance == null || testDistance<distance)
                    distance=testDistance;
            }
        }
        return distance;
    }

    /**
     * Removes anchors which are too close to each other.
     * When two anchors are too close to each other, only keep one of them.
     * Anchors too close to the previously stored anchors are removed too.
     */
    private void removeCloseAnchors(List<Coord3dDouble> okParallelAnchors, double minDist) {
        if (this.anchors == null || this.anchors.size() == 0) return;

        // For each close pair, the first one visited is marked and the other is kept, so one
        // anchor of every close group survives.
        List<Coord3dDouble> remAnchors = new ArrayList<Coord3dDouble>();
        for (Coord3dDouble c1 : okParallelAnchors) {
            for (Coord3dDouble c2 : okParallelAnchors) {
                // Anchors are skipped by identity only. A distinct anchor at the same position has
                // distance 0 and counts as close.
                if (c1 == c2) continue;
                double dist = minDistanceTo(c1, Arrays.asList(c2));
                if (dist < minDist) {
                    if (!remAnchors.contains(c1) && !remAnchors.contains(c2)) {
                        remAnchors.add(c1);
                    }
                }
            }
        }
        okParallelAnchors.removeAll(remAnchors);

        //check with previous anchors but don't worry about slice order
        for (Coord3dDouble c2 : okParallelAnchors) {
            double dist = minDistanceTo(c2, this.anchors);
            if (dist < minDist) {
                remAnchors.add(c2);
            }
        }
        okParallelAnchors.removeAll(remAnchors);
    }

    /**
     * Returns distance to nearest point, in the XZ plane. If collection if empty,
     * returns 0.
     */
    private static double minDistanceTo(Coord3dDouble c, List<Coord3dDouble> coords) {
        // An empty list gives 0, which is below any positive minDist.
        if (coords.size() == 0) return 0;

        Double minDist = null;
        for (Coord3dDouble c1 : coords) {
            double dist = Slice.distanceXZ(c1, c);
            if (minDist == null || dist < minDist) {
                minDist = dist;
            }
        }
        return minDist;
    }

    /**
     * Calculates 2D distance using only X,Z values
     */
    private static double distanceXZ(Coord3dDouble c, Coord3dDouble c1) {
        // Y is left out because it is the slice direction in the rotated frame.
        return Math.sqrt(
                Math.pow(c.getX() - c1.getX(), 2)
                        + Math.pow(c.getZ() - c1.getZ(), 2)
        );
    }

    /**
     * Creates a bounding box centered at c, and with width and depth of radius*2
     * @param c centre of the box
     * @param sliceHeight total height of box
     * @param radius half of the box width and depth
     */
    private static SpatialBounds createSearchBounds(Coord3dDouble c, double sliceHeight, double radius) {
        return SpatialBounds.fromCoordinateList(
                new Coord3dDouble[]{
                        new Coord3dDouble(c.getX()-radius,
                                c.getY()-(sliceHeight*0.5),
                                c.getZ()-radius),
                        new Coord3dDouble(c.getX()+radius,
                                c.getY()+(sliceHeight*0.5),
                                c.getZ()+radius)
                }
        );
    }



    /*
     * Returns anchor points of this slice
     */
    protected Coord3dDouble[] getAnchorPoints() {
        // The first entry is the coordinate given to the constructor.
        return Rotations.rotateBackCoordinates3D(this.anchors, this.angle)
                .toArray(new Coord3dDouble[this.anchors.size()]);
    }

    /**
     * Gets the largest XZ distance between two points
     * detected in 'cluster'
     */
    protected double clusterRadiusOnSlice(Cluster cluster) {
        double largestRadius = 0d;

        for (CloudPoint pt1 : cluster.getPoints()) {
            for (CloudPoint pt2 : cluster.getPoints()) {
                if (pt1 == pt2) continue;
                double dist_xz = distanceXZ(pt1.getCoordinate(), pt2.getCoordinate());
                if (dist_xz > largestRadius) {
                    largestRadius = dist_xz;
                }
            }
        }

        return largestRadius;
    }
}
