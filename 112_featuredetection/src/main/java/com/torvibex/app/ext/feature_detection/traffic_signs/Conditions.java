package com.torvibex.app.ext.feature_detection.traffic_signs;

import com.torvibex.app.ext.feature_detection.math_tools.PlaneUtils;
import com.torvibex.orbit.core.geom.OPlane3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class contains methods that test the conditions set in the parameters and returns TRUE if
 * the assessed trait is related to a traffic sign.
 *
 */
public class Conditions {

    /** Owner detector. */
    private Detector owner;
    /** Parameters. */
    private Params params;

    /**
     * The constructor.
     * @param owner Owner detector class.
     */
    public Conditions(Detector owner) {
        this.owner = owner;
        // Thresholds are read from the detector's shared params, so changes there affect every
        // later check.
        params = this.owner.detector.params;
    }


    // *********************************************************************************************
    // FILTERS
    // *********************************************************************************************

    /**
     * Check if a point cloud candidate contains the minimum number of points.
     * @param candidate3d Point cloud candidate.
     * @return TRUE if minimum number of points is satisfied, FALSE otherwise.
     */
    protected boolean checkMinNumPts(List<CloudPoint> candidate3d, Double bestScore, boolean isValid, double[] results, List<String> log) {
        // Each failing check records the candidate through addCandidate with its reason code and
        // message, then returns false. A passing check records nothing.
        if (candidate3d==null || candidate3d.isEmpty()) {
            String[] messageBits = TestMessages.nullHighReflectivePoints(params._minPtsSign, params._minReflectivity, isValid, results, log);
            owner.addCandidate(candidate3d, bestScore, TestMessages.NUM_HIGH_REFLECT_PTS, messageBits);
            return false;
        } else if (candidate3d.size() < params._minPtsSign) {
            String[] messageBits = TestMessages.numberOfHighReflectivePoints(candidate3d.size(), params._minPtsSign, params._minReflectivity, isValid, results, log);
            owner.addCandidate(candidate3d, bestScore, TestMessages.NUM_HIGH_REFLECT_PTS, messageBits);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Rejects a candidate whose mean, over horizontal slices, of the largest distance to its
     * vertical plane exceeds _maxThickness.
     */
    protected boolean checkMaxThickness(List<CloudPoint> candidate3d, Double bestScore, boolean isValid, double[] results, List<String> log) {
        // get bounds
        SpatialBounds bounds = Utils.getBounds(candidate3d);
        // Returns false without recording the candidate.
        if (bounds==null || bounds.isInvalid()) return false;
        double zSlice = params._sliceZSize;
        // calculate the max thickness for each slice
        double zSum = 0;
        int numSlices = 0;
        OPlane3D verticalPlane = Utils.getVerticalPlaneCloudPoints(candidate3d);
        // Slices start at minZ in steps of _sliceZSize and both ends are inclusive, so a point on
        // a slice boundary counts in both slices. For example, minZ 0, maxZ 1 and a slice of 0.4
        // give slices at 0, 0.4 and 0.8.
        for (double z1 =bounds.getMinZ(); z1 <=bounds.getMaxZ(); z1+=zSlice) {
            double z2 = z1 + zSlice;
            // collect points
            ArrayList<CloudPoint> zSliceCdPts = new ArrayList<>();
            for (CloudPoint p : candidate3d) {
                if (p.getZ() >= z1 && p.getZ() <= z2) {
                    zSliceCdPts.add(p);
                }
            }
            if (!zSliceCdPts.isEmpty()) {
                double zThickness = Utils.getMaxDistancePlane(verticalPlane, zSliceCdPts);
                zSum += zThickness;
            }
            // Empty slices are still counted and lower the mean. For example, thicknesses 0.02 and
            // 0.04 in two of three slices give a mean of 0.02.
            numSlices++;
        }
        // calculate mean max thickness for the point cloud
        double meanMaxThickness = zSum / (1.0*numSlices);
        if (meanMaxThickness > params._maxThickness) {
            String[] messageBits = TestMessages.maxThicknessExceeded(meanMaxThickness, params._maxThickness, isValid, results, log);
            owner.addCandidate(candidate3d, bestScore, TestMessages.MAX_THICKNESS, messageBits);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Check if the point cloud candidate has the minimum height size.
     * @param candidate Point cloud candidate.
     * @return TRUE if z-range is valid or FALSE otherwise.
     */
    protected boolean checkMinZRange(List<CloudPoint> candidate, Double bestScore, boolean isValid, double[] results, List<String> log) {
        SpatialBounds bounds = Utils.getBounds(candidate);
        if (bounds.getSizeZ() < params._signMinHeight) {
            // candidate does not have the minimum height
            String[] messageBits = TestMessages.minimumHeight(bounds.getSizeZ(), params._signMinHeight, isValid, results, log);
            owner.addCandidate(candidate, bestScore, TestMessages.MIN_Z_RANGE, messageBits);
            return false;
        }
        return true;
    }

    /**
     * Check if the point cloud candidate has the minimum width.
     * The width is measured on the candidate's vertical plane.
     * @param candidate Point cloud candidate.
     * @return TRUE if x-range is valid or FALSE otherwise.
     */
    protected boolean checkMinWidth(List<CloudPoint> candidate, Double bestScore, boolean isValid, double[] results, List<String> log) {
        // Width is the X extent of the points after they are projected into the plane's own
        // coordinates, not the world X extent.
        OPlane3D vPlane = Utils.getVerticalPlaneCloudPoints(candidate);
        if (vPlane == null) {
            return false;
        }
        List<OPoint3D> opointsList = Utils.getOpoints(candidate);
        SpatialBounds bounds = new SpatialBounds();
        for (OPoint3D o : opointsList) {
            bounds.addPoint(PlaneUtils.convertToPlanePoint(vPlane, o));
        }
        // No projected points leave the bounds invalid, and the method returns false without
        // recording the candidate.
        if (bounds.isInvalid()) {
            return false;
        }

        if (bounds.getSizeX() < params._minSignWidth) {
            // candidate does not have the minimum width
            String[] messageBits = TestMessages.minimumWidth(bounds.getSizeX(), params._minSignWidth, isValid, results, log);
            owner.addCandidate(candidate, bestScore, TestMessages.MIN_WIDTH, messageBits);
            return false;
        }
        return true;
    }

    /**
     * Checks if plane is vertical.
     * @param candidate3d Point cloud candidate.
     * @param vPlane Plane detected.
     * @return TRUE if plane is vertical, FALSE otherwise.
     */
    protected boolean isPlaneVertical(List<CloudPoint> candidate3d, Double bestScore, OPlane3D vPlane, boolean isValid, double[] results, List<String> log) {
        if (vPlane == null) {
            return false;
        }
        // get angle from plane normal to zz (0,0,1)
        OPoint3D zz = new OPoint3D(0, 0, 1, false);
        // A vertical plane has a horizontal normal, which is 90° from the Z axis. For example, an
        // 85° angle deviates by 5°, which passes only if the tolerance exceeds 5.
        double a = OPoint3D.getAngle(vPlane.getNormal(), zz);
        double ra = a - Math.PI / 2.0;
        double da = Math.abs(Math.toDegrees(ra));
        if (da < params._planeAngleTolerance) {
            // plane is vertical
            return true;
        } else {
            // plane angle is above the tolerance
            String[] messageBits = TestMessages.planeNotVertical(a, params._planeAngleTolerance, isValid, results, log);
            owner.addCandidate(candidate3d, bestScore, TestMessages.PLANE_NOT_VERTICAL, messageBits);
            return false;
        }
    }

    /**
     * Checks the neighborhood of a traffic sign candidate.
     * This method returns TRUE if the space around the candidate is mostly empty or if the
     * candidate does not grow too much with its neighborhood; otherwise return FALSE, classifying
     * the candidate as a wall.
     * @param trafficSign Traffic sign candidate to check.
     * @return TRUE if neighborhood is valid, FALSE otherwise.
     */
    protected boolean checkNeighborhood(TrafficSign trafficSign, Double bestScore, Detector detector,
                                        boolean isValid, double[] results, List<String> log) {

        if (trafficSign==null) return false;

        VerticalPlane vPlane = trafficSign.getVerticalPlane();
        List<CloudPoint> cdPts = trafficSign.getPoints();

        // get bounds and extend that area
        SpatialBounds bounds = Utils.getBounds(cdPts);
        SpatialBounds bounds2 = bounds.copy();
        // The search area is the candidate bounds grown by half of _neighborhood.
        bounds2.extendMargin(0.5*detector.detector.params._neighborhood, true);
        // get candidate neighborhood
        Utils.print(false," [checkneigh] get neighborhood points");
        // The result includes the candidate's own points. They are separated from the neighbors
        // below by bounds and by removeAll.
        List<CloudPoint> neighborhoodPts3D = detector.getPoints(bounds2); // ATT this includes the candidate
        Utils.print(false," [checkneigh] tenho neigh points, size "+neighborhoodPts3D.size());

        // obtain the points close to the vertical plane
        double closePlaneDist = detector.detector.params._proxDist;
        List<CloudPoint> closePoints3D = new ArrayList<>();
        for (CloudPoint p : neighborhoodPts3D) {
            // Only points within _proxDist of the candidate plane take part in the neighborhood
            // test.
            if (vPlane.distanceTo(p) <= closePlaneDist) {
                closePoints3D.add(p);
            }
        }

        List<Point2D> closePoints2D = vPlane.convertPointsTo2D(closePoints3D);
        Utils.print(false," [checkneigh] ja converti para 2d");
        SpatialBounds bounds2_2D = vPlane.convertBoundsTo2D(bounds2);
        Utils.print(false," [checkneigh] vou para o neighbor 2d2 ");
        List<Point2D> neighPts2D = new ArrayList<>();
        for (Point2D p : closePoints2D) {
            if (bounds2_2D.containsXY(p.getX(), p.getY())) {
                neighPts2D.add(p);
            }
        }
        Utils.print(false," [checkneigh] converter as bounds");

        // get candidate points
        SpatialBounds bounds_2D = vPlane.convertBoundsTo2D(bounds);
        Utils.print(false," [checkneigh] ter os candidate pts ");
        List<Point2D> candidatePts2D = new ArrayList<>();
        for (Point2D p : closePoints2D) {
            if (bounds_2D.containsXY(p.getX(), p.getY())) {
                candidatePts2D.add(p);
            }
        }

        // extend new candidate points with cluster points
        List<Point2D> newCandidate2D = new ArrayList<>(candidatePts2D);
        Utils.print(false," [checkneigh] neigh remove candidate pts");
        // Point2D equality compares coordinates, so every neighbor point that coincides with a
        // candidate point is removed.
        neighPts2D.removeAll(candidatePts2D);
        Utils.print(false," [checkneigh] extend new candidate with neigh 2d2");
        Utils.print(false," [checkneigh]    size nw candidate " + newCandidate2D.size() + "  neigh " + neighPts2D.size());
        // This may replace newCandidate2D with a larger cluster, while candidatePts2D keeps the
        // original size for the growth test.
        keepDensestCluster(newCandidate2D, neighPts2D, closePlaneDist, owner.detector);
        Utils.print(false," [checkneigh] done so far ");

        // classify the points around the candidate into 12 boxes
        int[] neighBox = new int[12];
        Arrays.fill(neighBox, 0);
        // extend bounds by the close plane dist
        bounds_2D.extendMargin(closePlaneDist, false);
        // get min and max from x and y
        double minX = bounds_2D.getMinX();
        double maxX = bounds_2D.getMaxX();
        double centerX = bounds_2D.getCenterX();
        double minY = bounds_2D.getMinY();
        double maxY = bounds_2D.getMaxY();
        double centerY = bounds_2D.getCenterY();
        // Only points outside the candidate bounds, grown by closePlaneDist, are binned. The 12
        // boxes are the four corners, two per side on the left and right (split at centerY), and
        // two each above and below (split at centerX). Points lying exactly on maxY, centerY, minY
        // or centerX fall into no box.
        for (Point2D p : newCandidate2D) {
            if (owner.detector.monitorStopOrCancel()) break;
            if (!bounds_2D.containsXY(p.getX(), p.getY())) {
                double x = p.getX();
                double y = p.getY();
                // right
                if (x > maxX) {
                    if (y > maxY) {
                        neighBox[1]++;  // 1: up right
                    } else if (y < maxY && y > centerY) {
                        neighBox[0]++;  // 0: right up eventually
                    } else if (y < centerY && y > minY) {
                        neighBox[11]++; // 11: right down eventually
                    } else if (y < minY) {
                        neighBox[10]++; // 10: down right
                    }
                }
                // left
                else if (x < minX) {
                    if (y > maxY) {
                        neighBox[4]++;  // 4: up left
                    } else if (y < maxY && y > centerY) {
                        neighBox[5]++;  // 5: left up eventually
                    } else if (y < centerY && y > minY) {
                        neighBox[6]++;  // 6: left down eventually
                    } else if (y < minY) {
                        neighBox[7]++;  // 7: down left
                    }
                    // right to center
                } else if (x<maxX && x>centerX) {
                    if (y > maxY) {
                        neighBox[2]++;
                    } else if (y < minY) {
                        neighBox[9]++;
                    }
                    // left to center
                } else if (x>minX && x<centerX) {
                    if (y > maxY) {
                        neighBox[3]++;
                    } else if (y < minY) {
                        neighBox[8]++;
                    }
                }
            }
        }
        // atribuir % para cada voxel
        int totalBox = 0;
        for (int i : neighBox) totalBox += i;
        int emptyVoxels = 0;
        for (int nb : neighBox) {
            // A box holding under 3% of the binned points counts as empty, e.g. 5 of 200 is 2.5%.
            // With no binned points, 0/0 gives NaN, so no box counts as empty and the size test
            // decides.
            double p = 1.0*nb/(1.0*totalBox);
            if (p < 0.03) {
                emptyVoxels++;
            }
        }
        double emptyPerc = 1.0 * emptyVoxels / 12.0;
        // The candidate is accepted when at least 6 of the 12 boxes are empty. Otherwise it is
        // rejected only if clustering at least doubled it, e.g. from 100 to 200 points.
        if (emptyPerc >= 0.5) {
            // this candidate is surrounded by empty voxels; porbably not connected to a wall
            // valid candidate
            return true;
        } else {
            // this candidate is surrounded by a dense space
            // verify if size of the candidate increased
            if (newCandidate2D.size() >= 2.0 * candidatePts2D.size()) {
                // the size of the candidate increased too much
                String[] messageBits = TestMessages.signNeighborhood(newCandidate2D.size(), candidatePts2D.size(), isValid, results, log);
                owner.addCandidate(trafficSign.getPoints(), bestScore, TestMessages.NEIGHBORHOOD, messageBits);
                return false;
            } else {
                // valid candidate
                return true;
            }
        }
    }

    /**
     * Auxiliary method to get the DBSCAN cluster that contains the candidate and has its bounds
     * area that belongs to the candidate bounds.
     */
    private static void keepDensestCluster(List<Point2D> candidatePts, List<Point2D> neighPts, double closePlaneDist,
                                           TrafficSignDetector detector) {
        // check the point cloud density
        double sumNeighPts = 0;
        // Average number of candidate points within closePlaneDist of each candidate point, the
        // point itself included. The square test only prefilters before the exact distance check.
        for (Point2D pi : candidatePts) {
            if (detector.monitorStopOrCancel()) break;
            SpatialBounds boundi = SpatialBounds.fromXY(pi.getX()-closePlaneDist, pi.getY()-closePlaneDist, pi.getX()+closePlaneDist, pi.getY()+closePlaneDist);
            List<Point2D> pointsClosei = new ArrayList<>();
            for (Point2D pj : candidatePts) {
                if (boundi.containsXY(pj.getX(), pj.getY())) {
                    // inside bounds
                    double disti = pj.distance(pi);
                    if (disti <= closePlaneDist) {
                        // inside neighborhood
                        pointsClosei.add(pj);
                    }
                }
            }
            sumNeighPts += pointsClosei.size();
        }
        double avgNeighPts = sumNeighPts / (1.0*candidatePts.size());
        // cluster the neighborhood
        List<Point2D> neiCluster = new ArrayList<>();
        neiCluster.addAll(candidatePts);
        neiCluster.addAll(neighPts);
        // DBSCAN minimum points is half that average, truncated, e.g. an average of 7.6 gives 3.
        int minPtsDBSCAN = (int) (avgNeighPts*0.5);
        List<DBSCAN.Cluster2D> clusters = Utils.getClusters2D(neiCluster, minPtsDBSCAN, closePlaneDist, detector.getProgressMonitor());
        // get candidate bounds
        SpatialBounds candidateBounds = Utils.getBounds2D(candidatePts);
        // verify if clusters contain candidate
        for (DBSCAN.Cluster2D cl2D : clusters) {
            if (detector.monitorStopOrCancel()) break;
            List<Point2D> clusterPts2D = cl2D.getPoints();
            SpatialBounds clBounds = Utils.getBounds2D(clusterPts2D);
            if (clBounds.hasOverlap2D(candidateBounds)) {
                // verify if cluster contains candidate
                int containdBounds = 0;
                for (Point2D pi : candidatePts) {
                    if (detector.monitorStopOrCancel()) break;
                    if (clBounds.containsXY(pi.getX(), pi.getY())) {
                        containdBounds++;
                    }
                }
                // The first cluster whose bounding box holds every candidate point replaces the
                // candidate. If none does, or the monitor stops the loop, the candidate is left
                // unchanged.
                if (containdBounds == candidatePts.size()) {
                    // this cluster has the entire candidate area, replace the candidate with it
                    candidatePts.clear();
                    candidatePts.addAll(clusterPts2D);
                    return;
                }
            }
        }
    }

}
