/*
 * Static helpers for crosswalk detection: intensity statistics, line rotation, average height,
 * neighbourhood lookup and debug output. calculateDiffReflectivity splits points by whether their
 * projection onto a line falls inside a stripe interval, then compares average intensities with
 * getAvgIntensity. getContext pulls points through Detector.getPoints and widens its radius until
 * something is found. The print methods write points back in the point-cloud CRS to an OVF file at
 * CrosswalkDetector.outputPath.
 */
package com.torvibex.app.ext.feature_detection.crosswalks;

import com.torvibex.app.ext.feature_detection.detection.FileUtils;
import com.torvibex.app.ext.feature_detection.math_tools.PointsUtils;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OPoint2D;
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

    /**
     * Writes to standard output only when debugPrint is set.
     */
    protected static void print(boolean debugPrint, String args){
        if(debugPrint) {
            System.out.println(args);
        }
    }

    /**
     * Builds a throwaway 3D model with one attribute set and adds one point object per non-null
     * entry, transformed from DETECTOR_CRS to POINTCLOUD_CRS. It then writes the model as an OVF
     * file; file errors are printed, not thrown.
     */
    protected static void print(List<CloudPoint> result, CrosswalkDetector cd){

        if(result == null || result.isEmpty()) {
            return;
        }

        AttributeSetDefinition attrDef = new AttributeSetDefinition(
                AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID,
                "Attributes");

        Model model = Model.create(
                ModelDefinition.create(1L, "Model", CoordinateModel.CM_3D, 1, 0, new AttributeSetDefinition[]{attrDef}));
        int currentID = model.getObjectCount();

        AttributeSet emptyAtt = AttributeSet.create(
                model.getDefinition().getAttributeSet(0),
                0L,
                new Object[0],
                true);

        // i advances only for added points, so object IDs run without gaps from currentID + 1 even
        // when null entries are skipped.
        int i = 1;
        for (int j = 0; j < result.size(); j++){

            if(result.get(j) == null){
                continue;
            }

            model.addObject(SpatialInformationObject.create(
                    i + currentID, SpatialPoint.create(
                    CoordinateModel.CM_3D,
                    CRSTransform.transformCoordinate(result.get(j).getCoordinate(),
                            cd.DETECTOR_CRS, cd.POINTCLOUD_CRS)),
                    emptyAtt), true);

            i++;
        }

        try {
            FileUtils.createOVFFile(model, CrosswalkDetector.outputPath, cd.POINTCLOUD_CRS, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    protected static void printCoords(List<Coord3dDouble> coords, CrosswalkDetector cd) {
        print(PointsUtils.toCloudPoints(coords), cd);
    }

    /**
     * Mean intensity of the points; 0.0 for null or empty input.
     */
    protected static double getAvgIntensity(List<CloudPoint> points, CrosswalkDetector cd){

        if(points == null || points.isEmpty()){
            return 0.0;
        }

        double intensity = 0.0;
        for(CloudPoint point : points){
            if(cd.monitorStopOrCancel()){
                break;
            }

            intensity = intensity + 1.0*point.getIntensity();
        }

        return intensity*1.0 / (1.0*points.size());

    }

    /**
     * Moves the midpoint to the origin, rotates both endpoints by degrees there, and moves them
     * back. The result keeps its midpoint and length and only turns about its centre.
     */
    protected static OLine2D rotateLine(OLine2D line, double degrees){

        OPoint2D p0 = line.getPoint0();
        OPoint2D p1 = line.getPoint1();

        OPoint2D center = line.getPoint(0.5);
        OPoint2D offset = new OPoint2D(-1.0 * center.getX(), -1.0 * center.getY(), true);

        p0 = p0.add(offset);
        p1 = p1.add(offset);

        p0 = p0.rotate(degrees);
        p1 = p1.rotate(degrees);

        p0 = p0.add(center);
        p1 = p1.add(center);

        return new OLine2D(p0, p1, true);

    }

    /**
     * Positive when points whose projection onto mainLine falls in a stripe are brighter on
     * average than the rest. stripePos is read as start/end pairs at even indices, with inclusive
     * bounds. With pairs -0.05..0.05 and 0.2..0.3, a projection of 0.25 counts as inside and 0.1
     * as outside. An empty group contributes 0.0.
     */
    protected static double calculateDiffReflectivity(OLine2D mainLine, double[] stripePos, List<CloudPoint> points, CrosswalkDetector cd){

        List<CloudPoint> inside = new ArrayList<>();
        List<CloudPoint> outside = new ArrayList<>();

        for(CloudPoint p : points){
            if(cd.monitorStopOrCancel()){
                break;
            }

            OPoint3D point = p.getOPoint3D();
            boolean within = false;

            double current = mainLine.getProjection(point.to2D());

            // With an odd length the last value has no partner and is ignored.
            for(int i = 0; i < stripePos.length - 1; i = i + 2){
                if(cd.monitorStopOrCancel()){
                    break;
                }
                if(current >= stripePos[i] && current <= stripePos[i+1]){
                    within = true;
                    break;
                }
            }

            if(within){
                inside.add(p);
            }else{
                outside.add(p);
            }
        }

        return getAvgIntensity(inside, cd) - getAvgIntensity(outside, cd);
    }

    /**
     * Arithmetic mean of Z; 0.0 for null or empty input.
     */
    protected static double getAverageZ(List<Coord3dDouble> coordinates){

        if(coordinates == null || coordinates.isEmpty()){
            return 0.0;
        }

        double averageZ = 0;

        for(Coord3dDouble coord : coordinates){
            averageZ = averageZ + coord.getZ();
        }

        averageZ = averageZ / (1.0*coordinates.size());

        return averageZ;

    }

    /**
     * Loads points in bounds of extent 1.0 around point, returning null when there are none. It
     * then tries radii stepSize up to 5*stepSize, 0.1 to 0.5 for a step of 0.1, and returns the
     * points within the first radius that holds any. If no radius qualifies, the single nearest
     * loaded point is returned instead.
     */
    protected static List<Coord3dDouble> getContext(Coord2dDouble point, double stepSize, Detector detector){

        List<CloudPoint> pointsList = detector.getPoints(SpatialBounds.fromCoordinate(point, 1.0, 1.0, 0.0));

        List<Coord3dDouble> points = new ArrayList<>();

        for(CloudPoint p : pointsList){
            points.add(p.getCoordinate());
        }

        if(points.isEmpty()){
            return null;
        }

        int i = 0;
        while(i < 5){//grow the search radius by stepSize, up to 5 times
            if(detector.detector.monitorStopOrCancel()){
                break;
            }

            i++;

            List<Coord3dDouble> current = new ArrayList<>();

            SpatialBounds limit = SpatialBounds.fromCoordinate(point, i*stepSize, i*stepSize, 0.0);

            for(Coord3dDouble coord : points){
                if(detector.detector.monitorStopOrCancel()){
                    break;
                }

                // The box test is a cheap prefilter; the distance check narrows the square to a
                // circle of radius i*stepSize.
                if(limit.contains2D(coord)){
                    if(CoordinateUtils.distance2D(point, coord) <= i * stepSize) {
                        current.add(coord);
                    }
                }
            }

            if(current.size() > 0){
                return current;
            }
        }

        double distance = 0.0;
        Coord3dDouble selected = null;

        // Linear scan for the smallest 2D distance; selected stays null only if cancellation stops
        // the scan before the first point.
        for(Coord3dDouble coord : points){
            if(detector.detector.monitorStopOrCancel()){
                break;
            }

            double dist = CoordinateUtils.distance2D(coord, point);

            if(selected == null || dist < distance){
                distance = dist;
                selected = coord;
            }
        }

        if(selected == null){
            return null;
        }

        List<Coord3dDouble> selectedPointsList = new ArrayList<>();
        selectedPointsList.add(selected);

        return selectedPointsList;
    }

    /**
     * Converts each cloud point with getOPoint3D, keeping order.
     */
    protected static ArrayList<OPoint3D> toOPoints3D(List<CloudPoint> cloudPoints){

        ArrayList<OPoint3D> points = new ArrayList<>();

        for(CloudPoint cloudPoint : cloudPoints){
            points.add(cloudPoint.getOPoint3D());
        }

        return points;
    }
}
