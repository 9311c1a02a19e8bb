/*
 * Helpers for road-mark detection over point-cloud points. They write debug output, isolate one
 * cluster from a point segment, and compute intensity statistics. They also measure the vertical
 * gap between two point sets and find a set's extremes along a line. Both clustering helpers call
 * calculateVerticalDistance to choose the cluster whose Y gap to a reference set is closest to a
 * wanted distance. The intensity helpers compare mean reflectivity inside and outside a band, or
 * over the brightest share of points. All methods are static and keep no state between calls.
 */
package com.torvibex.app.ext.feature_detection.road_marks;

import com.torvibex.app.ext.feature_detection.detection.DetectionFeature;
import com.torvibex.app.ext.feature_detection.detection.FileUtils;
import com.torvibex.app.ext.feature_detection.math_tools.Clustering;
import com.torvibex.app.ext.feature_detection.math_tools.PointsUtils;
import com.torvibex.app.ext.feature_detection.math_tools.Statistics;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;

import java.util.ArrayList;
import java.util.List;

public class Utils {
    /* Printers */
    /**
     * Prints the List of DetectedFeature to the given file name.
     *
     * @param objects
     * @param outputDir
     * @param fileName
     */
    protected static void print(List<DetectedFeature> objects, String outputDir, String fileName) {
        if (objects == null) {
            return;
        }
        // Each feature's object goes into the detector model from RoadMark, and that model is then
        // written out; a failed write is printed and not thrown.
        Model model = RoadMark.getModel(DetectionFeature.MODEL_TYPE_DETECTOR);

        for (DetectedFeature detectedFeature : objects) {
            model.addObject(detectedFeature.getObject(), true);
        }

        try {
            FileUtils.createOVFFile(model, outputDir, fileName, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Print string if DEBUG is true.
     *
     * @param DEBUG
     * @param s
     */
    protected static void print(boolean DEBUG, String s) {
        if (DEBUG) {
            System.out.println(s);
        }
    }

    protected static void print(boolean DEBUG, RoadMarkDetector detector, List<Coord3dDouble> coordinates) {
        if (DEBUG) {
            if (coordinates == null || coordinates.isEmpty()) {
                return;
            }
            // Builds a one-attribute-set 3D model in which each non-null coordinate becomes a
            // point object, transformed from the detector CRS to the point-cloud CRS.
            AttributeSetDefinition attributeSetDefinition = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");
            ModelDefinition modelDefinition = ModelDefinition.create(1, "Model", CoordinateModel.CM_3D, 1, 0, new AttributeSetDefinition[]{attributeSetDefinition});
            Model centerPointModel = Model.create(modelDefinition);

            // Object IDs start at the model's current object count plus one and increase only for
            // non-null coordinates.
            int oid = centerPointModel.getObjectCount();
            AttributeSet attributeSet = AttributeSet.create(centerPointModel.getDefinition().getAttributeSet(0), 0, new Object[0], true);
            int i = 1;
            for (int p = 0; p < coordinates.size(); p++) {
                if (coordinates.get(p) != null) {
                    SpatialPoint spatialPoint = SpatialPoint.create(CoordinateModel.CM_3D,
                            CRSTransform.transformCoordinate(coordinates.get(p), detector.DETECTOR_CRS, detector.POINTCLOUD_CRS));
                    centerPointModel.addObject(SpatialInformationObject.create(oid + i++, spatialPoint, attributeSet), true);
                }
            }
        }
    }

    /**
     * Grows 2D clusters by linking points within neighborDistance, retrying with a doubled radius
     * until one cluster is good enough. With no points at all it returns null.
     */
    protected static List<CloudPoint> clusterSegment(List<CloudPoint> points, List<CloudPoint> reference, double neighborDistance, double distance) {
        while (true) {
            List<CloudPoint> allPoints = new ArrayList<CloudPoint>(points);
            List<List<CloudPoint>> clusters = new ArrayList<List<CloudPoint>>();
            // Region growing: seed with the first remaining point, then keep adding every point
            // within neighborDistance of any cluster member until a pass adds nothing.
            while (!allPoints.isEmpty()) {
                List<CloudPoint> newCluster = new ArrayList<CloudPoint>();
                newCluster.add(allPoints.get(0));
                allPoints.remove(0);
                boolean newPoint = true;
                while (newPoint) {
                    newPoint = false;
                    List<CloudPoint> addedPoints = new ArrayList<CloudPoint>();
                    for (CloudPoint point : allPoints) {
                        for (CloudPoint clusterPoint : newCluster) {
                            if (CoordinateUtils.distance2D(clusterPoint.getCoordinate(), point.getCoordinate()) <= neighborDistance) {
                                addedPoints.add(point);
                                break;
                            }
                        }
                    }
                    if (!addedPoints.isEmpty()) {
                        newPoint = true;
                        newCluster.addAll(addedPoints);
                        allPoints.removeAll(addedPoints);
                    }
                }
                clusters.add(newCluster);
            }


            if (clusters.isEmpty()) {
                return null;
            }

            // Picks the largest cluster; on equal sizes the earlier one is kept because the
            // comparison is strict.
            List<CloudPoint> cluster = null;
            for (List<CloudPoint> clusterTmp : clusters) {
                if (cluster == null) {
                    cluster = clusterTmp;
                } else if (clusterTmp.size() > cluster.size()) {
                    cluster = clusterTmp;
                }
            }
            // The largest cluster is accepted when it holds at least 80% of the points, e.g. 8 of
            // 10 gives 0.8 and is returned.
            if (1d * cluster.size() / (1d * points.size()) >= 0.8) {
                return cluster;
            }

            // Once the radius has reached 1 and a reference is given, the cluster chosen is the
            // one whose vertical gap to the reference is nearest the requested distance. For
            // example, with a requested distance of 0.5, gaps of 0.3 and 1.2 make the first
            // cluster win.
            if (neighborDistance >= 1 && reference != null) {
                cluster = null;
                double obtainedDistance = 0;
                for (List<CloudPoint> clusterTmp : clusters) {
                    double distance2 = calculateVerticalDistance(reference, clusterTmp);
                    if (cluster == null || Math.abs(distance - distance2) < Math.abs(distance - obtainedDistance)) {
                        cluster = clusterTmp;
                        obtainedDistance = distance2;
                    }
                }
                if (cluster != null) {
                    return cluster;
                }
            }
            // With no acceptable cluster, the radius doubles (0.25, 0.5, 1, ...) and clustering
            // restarts from all points.
            neighborDistance *= 2;
        }
    }

    /**
     * Clusters the points with Clustering.getClusters2D using dbscan as the radius; returns null
     * when it yields no clusters.
     */
    protected static List<CloudPoint> checkClustering(List<CloudPoint> separatePoints, List<CloudPoint> reference, double dbscan, double distance, RoadMarkDetector detector) {
        List<List<Coord3dDouble>> clusters = Clustering.getClusters2D(PointsUtils.toCoordinates(separatePoints), dbscan, 2, detector.getProgressMonitor());
        List<CloudPoint> cluster = null;
        if (reference == null) {
            // Without a reference, the cluster with the largest extent in Y is chosen.
            double bounds = 0;
            for (List<Coord3dDouble> clusterTmp : clusters) {
                SpatialBounds bounds1 = PointsUtils.getBounds(clusterTmp);
                if (cluster == null || bounds1.getSizeY() > bounds) {
                    cluster = PointsUtils.toCloudPoints(clusterTmp);
                    bounds = bounds1.getSizeY();
                }
            }
        } else {
            // With a reference, the cluster chosen is the one whose vertical gap to the reference
            // is closest to distance, as in clusterSegment.
            double obtainedDistance = 0;
            for (List<Coord3dDouble> clusterTmp : clusters) {
                List<CloudPoint> cloudPoints = PointsUtils.toCloudPoints(clusterTmp);
                double distance2 = calculateVerticalDistance(reference, cloudPoints);
                if (cluster == null || Math.abs(distance - distance2) < Math.abs(distance - obtainedDistance)) {
                    cluster = cloudPoints;
                    obtainedDistance = distance2;
                }
            }
        }
        return cluster;
    }

    /**
     * Returns 0 for an empty list, so 0 also results when no point exists.
     */
    protected static int getMaxReflectivity(List<CloudPoint> points) {
        Integer max = null;
        for (CloudPoint point : points) {
            if (max == null || max < point.getIntensity()) {
                max = point.getIntensity();
            }
        }
        if (max == null) {
            return 0;
        }
        return max;
    }

    /**
     * Get the minimum intensity of a set of points.
     * @param points
     * @return
     */
    protected static int getMinReflectivity(List<CloudPoint> points) {
        Integer min = null;
        for (CloudPoint point : points) {
            if (min == null || min > point.getIntensity()) {
                min = point.getIntensity();
            }
        }
        if (min == null) {
            return 0;
        }
        return min;
    }

    /**
     * Gap in Y between the two bounding boxes, measured from the lower box's top to the upper
     * box's bottom. For example, Y ranges [0,2] and [5,7] give 5 - 2 = 3. Overlapping ranges [0,4]
     * and [3,7] give 3 - 4 = -1, so a negative value means overlap.
     */
    protected static double calculateVerticalDistance(List<CloudPoint> points1, List<CloudPoint> points2) {
        SpatialBounds b1 = PointsUtils.getBounds(PointsUtils.toCoordinates(points1));
        SpatialBounds b2 = PointsUtils.getBounds(PointsUtils.toCoordinates(points2));
        if (b1.getCenterY() < b2.getCenterY()) {
            return b2.getMinY() - b1.getMaxY();
        } else {
            return b1.getMinY() - b2.getMaxY();
        }
    }
    
    /**
     * Averages the intensities of the brightest ceil(size * capPercent) points. For example, 10
     * points with capPercent 0.25 give a limit of 3, so the three highest intensities are
     * averaged. Returns null for a null or empty list.
     */
    protected static Double getAvgTopIntensity(List<CloudPoint> allPoints, double capPercent){
        if(allPoints == null || allPoints.size() == 0){
            return null;
        }
        int limit = (int)Math.ceil(allPoints.size() * capPercent);
        
        List<CloudPoint> cappedPoints = new ArrayList<CloudPoint>();
        List<CloudPoint> tmpAllPoints = new ArrayList<CloudPoint>(allPoints);
        CloudPoint currentMin;
        // Repeatedly removes the highest-intensity point from a working copy, so the caller's list
        // is untouched.
        for(int i = 0; i < limit; i++){
            currentMin = getMinIntensityPoint(tmpAllPoints);
            if(currentMin != null){
                cappedPoints.add(currentMin);
                tmpAllPoints.remove(currentMin);
            }
            else{
                break;
            }
        }
        // A limit of 0 (capPercent of 0 or less) selects nothing, so the average falls back to all
        // points via capPercent 1.
        if(cappedPoints.size() == 0){
            return getAvgTopIntensity(allPoints, 1d);
        }
        /**Average the reflectivity*/
        int[] intens = new int[cappedPoints.size()];
        for(int poi = 0; poi < cappedPoints.size(); poi++){
            intens[poi] = cappedPoints.get(poi).getIntensity();
        }
        return Statistics.getAverage(intens);
    }
    /**
     * Gets the point of maximal intensity in the given set.
     * @param allPoints
     * @return 
     */
    private static CloudPoint getMinIntensityPoint(List<CloudPoint> allPoints){
        if(allPoints.size() == 0){
            return null;
        }
        // Despite the method's name, it keeps the point with the highest intensity; ties keep the
        // earlier point.
        CloudPoint minP = null;
        for(CloudPoint cp : allPoints){
            if(minP == null){
                minP = cp;
            }
            else{
                if(cp.getIntensity() > minP.getIntensity()){
                    minP = cp;
                }
            }
        }
        return minP;
    }

    protected static SpatialBounds getBounds(List<CloudPoint> points) {
        return PointsUtils.getBounds(PointsUtils.toCoordinates(points));
    }

    protected static ArrayList<OPoint3D> toOPoints3D(List<CloudPoint> points) {
        // Returns null rather than an empty list for null or empty input.
        if (points == null || points.isEmpty()) {
            return null;
        }
        ArrayList<OPoint3D> opoints = new ArrayList<OPoint3D>();
        for (CloudPoint point : points) {
            opoints.add(point.getOPoint3D());
        }
        return opoints;
    }


    /**
     * Unlike toOPoints3D, an empty input gives an empty list, and a null input throws
     * NullPointerException from the for-each.
     */
    protected static ArrayList<OPoint3D> getOpoints(List<CloudPoint> points) {
        ArrayList<OPoint3D> opoints = new ArrayList<OPoint3D>();
        for (CloudPoint pointCloud : points) {
            opoints.add(OPoint3D.fromCoordinate(pointCloud.getCoordinate(), true));
        }
        return opoints;
    }

    /**
     * Returns the points with the minimal and the maximal projection on the line.
     *
     * @param points
     * @param line
     * @return
     */
    protected static CloudPoint[] getMinMaxLine(List<CloudPoint> points, OLine3D line) {
        // Empty input returns {null, null}; on equal projections the first point seen is kept for
        // both min and max.
        CloudPoint min = null, max = null;
        double minDist = Double.MAX_VALUE, maxDist = -Double.MAX_VALUE;
        for (CloudPoint point : points) {
            double dist = line.getProjection(OPoint3D.fromCoordinate(point.getCoordinate(), true));
            if (dist < minDist) {
                minDist = dist;
                min = point;
            }
            if (dist > maxDist) {
                maxDist = dist;
                max = point;
            }
        }
        return new CloudPoint[] {min, max};
    }

    /**
     * Returns the mean intensity of points whose projection on line2D lies within [limits[0],
     * limits[1]], inclusive, minus the mean of the rest. For example, inside intensities 200 and
     * 220 and an outside intensity of 100 give 210 - 100 = 110.
     */
    protected static double calculateDifferenceIntensity(OLine2D line2D, double[] limits, List<CloudPoint> segment) {
        int outIntCount = 0, inIntCount = 0;
        double outInt = 0d, inInt = 0d;
        for (CloudPoint point : segment) {

            double dist = line2D.getProjection(point.getOPoint3D().to2D());
            if (dist < limits[0] || dist > limits[1]) {
                outIntCount++;
                outInt += point.getIntensity();
            } else {
                inIntCount++;
                inInt += point.getIntensity();
            }
        }
        // A group with no points keeps a sum of 0, so it contributes a mean of 0 to the
        // difference.
        if (inIntCount != 0) {
            inInt = inInt / (1d * inIntCount);
        }
        if (outIntCount != 0) {
            outInt = outInt / (1d * outIntCount);
        }
        return inInt - outInt;
    }
}
