/*
 * Keeps a list of point-cloud points together with two intensity statistics computed from it, and
 * picks out the points whose intensity reaches a threshold. The constructor and
 * getPointsOfInterest both run computeStatistics. That call first takes the smallest reading above
 * the null value (computeReflectivityRange) and then the median of the highest readings
 * (computeMedianReflectivity). calculateThreshold and the list-taking getHighPoints place a
 * threshold between those two figures. Instance loops poll the detector's stop/cancel check, and
 * the static helpers poll an optional ProgressMonitor. A stop ends the loop early and returns or
 * keeps a partial result.
 */
package com.torvibex.app.ext.feature_detection.traffic_signs;

import com.torvibex.app.ext.feature_detection.math_tools.PointsUtils;
import com.torvibex.app.ext.feature_detection.math_tools.Statistics;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.tool.progress.ProgressMonitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Reflectivity {
    private List<CloudPoint> points;
    /**
     * Intensity value meaning "no reading". Range computation ignores anything at or below it, and
     * the top-N buffer is pre-filled with it.
     */
    private int nullReflectivity;
    /**
     * Length of the buffer of highest intensities whose median becomes medianReflectivity.
     */
    private int pointsPerReflectCell;
    private int minReflectivity;
    private int medianReflectivity;
    private TrafficSignDetector detector;

    /**
     * Parameters are copied before computeStatistics runs because both statistics passes read
     * nullReflectivity and pointsPerReflectCell.
     */
    public Reflectivity(List<CloudPoint> points, TrafficSignDetector detector){
        this.points = points;
        nullReflectivity = detector.params._nullReflectivity;
        pointsPerReflectCell = detector.params._nPtsDefineMaxReflectCell;
        this.detector = detector;
        computeStatistics();
    }

    private void computeStatistics(){
        // With no points both statistics keep their earlier values, which are 0 on a fresh
        // instance.
        if (points == null || points.isEmpty()){
            return;
        }
        // The range pass stores the largest reading in medianReflectivity as a scratch value. The
        // median pass then overwrites it unless that pass is cancelled first.
        computeReflectivityRange();
        computeMedianReflectivity();
    }

    protected List<CloudPoint> getHighPoints(double proportion, double minimumReflectivity){
        // The proportion is used directly as an intensity and raised to minimumReflectivity when
        // lower. For example, proportion 0.4 with minimum 50 gives a threshold of 50.
        double threshold = proportion;
        if (threshold < minimumReflectivity){
            threshold = minimumReflectivity;
        }
        List<CloudPoint> highReflectivePoints = new ArrayList<CloudPoint>();
        for (CloudPoint point : points){
            if (detector.monitorStopOrCancel()){
                break;
            }
            if (point.getIntensity()>= threshold){
                highReflectivePoints.add(point);
            }
        }
        return highReflectivePoints;
    }

    protected double calculateThreshold(double proportion){
        // Linear placement between the minimum and the median. With min 20, median 100 and
        // proportion 0.5 this gives 20 + 0.5*80 = 60.
        return minReflectivity + proportion * (medianReflectivity - minReflectivity);
    }

    protected List<CloudPoint> getHighPoints(int threshold){
        List<CloudPoint> highReflectivePoints = new ArrayList<CloudPoint>();
        for (CloudPoint point : points){
            if (detector.monitorStopOrCancel()){
                break;
            }
            if (point.getIntensity()>= threshold){
                highReflectivePoints.add(point);
            }
        }
        return highReflectivePoints;
    }

    /**
     * Accepts the coordinate when no trajectory is given. Otherwise it rejects a coordinate whose
     * Z lies outside a band around the trajectory and records the reason in messages.
     */
    protected boolean checkZTestCoordinate(Detector detector, Coord3dDouble coord, OLine3D mlsTrajectory, List<String> messages){
        if (mlsTrajectory == null){
            return true;
        }
        double verticalDown = detector.detector.params._trajectory_vertical_down;
        double verticalUp = detector.detector.params._trajectory_vertical_up;
        // The band is centred on the Z of the coordinate's projection onto the trajectory line. A
        // projected Z of 10 with down 2 and up 3 accepts Z from 8 to 13, inclusive.
        OPoint3D projCoord = mlsTrajectory.getProjectionPoint(OPoint3D.fromCoordinate(coord, true));
        double minZ = projCoord.getZ() - verticalDown;
        double maxZ = projCoord.getZ() + verticalUp;
        if (coord.getZ()<minZ || coord.getZ()>maxZ) {
            TestMessages.notOnTrajectoryVerticalScanningRange(messages);
            return false;
        }
        return true;
    }

    /**
     *  Get a new list of point cloud with higher reflectivity, according to the proportion and the min reflectivity defined in the threshold.
     *
     */
    protected List<CloudPoint> getHighPoints(List<CloudPoint> pointCloud, double proportion, double minimumReflectivity){
        // Returns an empty list rather than null for null or empty input.
        List<CloudPoint> highPoints = new ArrayList<CloudPoint>();
        if (pointCloud == null || pointCloud.isEmpty()){
            return highPoints;
        }
        // Uses the same formula as calculateThreshold, floored at minimumReflectivity, so a low
        // proportion cannot push the threshold below that floor.
        double thresholdRef = minReflectivity + proportion * (medianReflectivity - minReflectivity);
        if (thresholdRef < minimumReflectivity){
            thresholdRef = minimumReflectivity;
        }
        int min = pointCloud.get(0).getIntensity();
        int max = pointCloud.get(0).getIntensity();

        for (CloudPoint point : pointCloud){
            if (detector.monitorStopOrCancel()){
                break;
            }
            if (point.getIntensity()>max){
                max = point.getIntensity();
            } else if (point.getIntensity()<min){
                min = point.getIntensity();
            }
        }

        // Points exactly equal to the threshold are kept.
        for (CloudPoint point : pointCloud){
            if (detector.monitorStopOrCancel()){
                break;
            }
            if (point.getIntensity()>=thresholdRef){
                highPoints.add(point);
            }
        }
        return highPoints;
    }

    /**
     * Static variant for callers without a detector. A null monitor simply disables cancellation
     * checks.
     */
    protected static List<CloudPoint> getHighPoints(List<CloudPoint> pointCloud, int threshold, ProgressMonitor monitor){
        List<CloudPoint> highPoints = new ArrayList<CloudPoint>();
        for (CloudPoint point : pointCloud){
            if (monitor != null) {
                if (monitor.shouldStop() || monitor.shouldCancel()) {
                    break;
                }
            }
            if (point.getIntensity()>=threshold){
                highPoints.add(point);
            }
        }
        return highPoints;
    }

    protected void getPointsOfInterest(double startZOffset, double endZOffset){
        // filter points for z values
        SpatialBounds bounds = PointsUtils.getBounds(PointsUtils.toCoordinates(points));
        if (bounds.isInvalid()){
            return;
        }
        List<CloudPoint> pointsOfInterest = new ArrayList<CloudPoint>();
        // For example, minZ 100 with offsets 0.5 and 4 keeps points with Z in [100.5, 104].
        double minZ = bounds.getMinZ() + startZOffset;
        double maxZ = bounds.getMinZ() + endZOffset;
        for (CloudPoint point : points){
            if (detector.monitorStopOrCancel()){
                break;
            }
            if (point.getZ()>=minZ && point.getZ()<=maxZ){
                pointsOfInterest.add(point);
            }
        }
        // Replaces the working list, so later getHighPoints calls and statistics see only this Z
        // slice. A cancelled loop leaves a partial slice.
        points = new ArrayList<CloudPoint>(pointsOfInterest);
        computeStatistics();
    }

    /*  Calculate the average of the highest reflectivity values, taking the given fraction of the points.
	@param percentOfPoints fraction of the points whose reflectivities are averaged
	@return average of the highest reflectivities
	*/
    protected static double getAverageReflectivity(List<CloudPoint> list, double percentOfPoints, ProgressMonitor monitor)
    {
        // The count is truncated: 10 points with 0.25 gives 2 slots, while 3 points with 0.25
        // gives 0 slots.
        int numPoints = (int) (list.size() * percentOfPoints);
        int[] highPts = new int[numPoints];
        // Slots start at 0, so intensities of 0 or below never enter the buffer.
        Arrays.fill(highPts, 0);
        for (CloudPoint current : list)
        {
            if (monitor != null) {
                if (monitor.shouldStop() || monitor.shouldCancel()) {
                    break;
                }
            }
            int reflectivity = current.getIntensity();
            // Keeps the array in descending order. The first slot smaller than the reading
            // receives it, and lower entries shift down one place, dropping the last.
            for (int i=0;i<highPts.length;i++){
                if (reflectivity> highPts[i]){
                    int j = highPts.length-1;
                    while (j>i)
                    {
                        highPts[j] = highPts[j-1];
                        j--;
                    }
                    highPts[i] = reflectivity;
                    break;
                }
            }
        }
        return Statistics.getAverage(highPts);
    }

    private void computeMedianReflectivity(){
        // Slots the list cannot fill stay at nullReflectivity and are included in the median.
        int[] highPts = new int[pointsPerReflectCell];
        Arrays.fill(highPts, nullReflectivity);

        for (CloudPoint currentPt : points)
        {
            if (detector.monitorStopOrCancel()){
                return;
            }
            int reflectivity = currentPt.getIntensity();
            // Same descending insertion. With 3 slots, null 0 and readings 5, 9, 2, 7, the buffer
            // goes [5,0,0], [9,5,0], [9,5,2], [9,7,5].
            for (int i=0;i<highPts.length;i++){
                if (reflectivity> highPts[i]){
                    int j = highPts.length-1;
                    while (j>i)
                    {
                        highPts[j] = highPts[j-1];
                        j--;
                    }
                    highPts[i] = reflectivity;
                    break;
                }
            }
        }
        // The ascending sort turns [9,7,5] into [5,7,9] before the median is taken, giving 7.
        Arrays.sort(highPts);
        medianReflectivity = (int)Statistics.getMedian(highPts);

	}

    private void computeReflectivityRange(){
        // minReflectivity equal to nullReflectivity marks "not yet set". If no reading exceeds the
        // null value, it stays there.
        minReflectivity = nullReflectivity;
        for (CloudPoint currentPt: points){
            if (detector.monitorStopOrCancel()){
                break;
            }
            int reflectivity = currentPt.getIntensity();
            if (reflectivity>nullReflectivity){
                if (minReflectivity == nullReflectivity || minReflectivity >reflectivity){
                    minReflectivity = reflectivity;
                }
                if (medianReflectivity == nullReflectivity || medianReflectivity < reflectivity){
                    medianReflectivity = reflectivity;
                }
            }
        }
    }

}
