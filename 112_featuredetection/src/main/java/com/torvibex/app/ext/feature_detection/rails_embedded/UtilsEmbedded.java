package com.torvibex.app.ext.feature_detection.rails_embedded;

import com.torvibex.app.ext.feature_detection.detection.DetectionFeature;
import com.torvibex.app.ext.feature_detection.detection.FileUtils;
import com.torvibex.app.ext.feature_detection.detection.PointCloudUtils;
import com.torvibex.app.ext.feature_detection.math_tools.Equation2D;
import com.torvibex.app.ext.feature_detection.math_tools.LineUtils;
import com.torvibex.app.ext.feature_detection.math_tools.PointsUtils;
import com.torvibex.app.ext.feature_detection.math_tools.Rotations;
import com.torvibex.app.ext.feature_detection.math_tools.Statistics;
import com.torvibex.app.ext.feature_detection.math_tools.Vector;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.spath.SPath;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * UtilsEmbedded, utils for RailDetector
 *
 */
public class UtilsEmbedded {

    /**
     * Print list of detected features
     *
     * @param listOutput list of detected features
     * @param railDetector rail detector algorithm
     */
    protected static void print(List<DetectedFeature> listOutput, RailDetector railDetector){
        Model outputModel = RailEmbedded.getModel(DetectionFeature.MODEL_TYPE_DETECTOR);
        // Objects are added to the model returned by RailEmbedded.getModel before the file is
        // written.
        for(DetectedFeature detectedFeature : listOutput)
            outputModel.addObject(detectedFeature.getObject(), true);

        // Write failures are only printed; they do not interrupt detection.
        try {
            FileUtils.createOVFFile(outputModel, RailDetector.pendingText, railDetector.POINTCLOUD_CRS, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Print message on console
     *
     * @param print check if print should be done or not
     * @param message message to print
     */
    protected static void print(boolean print, String message){
        if(!print)
            return;

        System.out.println(message);
    }

    /**
     * Print coordinates as OVF file
     *
     * @param print check if print should be done or not
     * @param railDetector rail detector algorithm
     * @param coordinates coordinates to print
     */
    protected static void print(boolean print, RailDetector railDetector, List<Coord3dDouble> coordinates){
        if(!print)
            return;

        if(coordinates==null || coordinates.isEmpty())
            return;

        AttributeSetDefinition attributeSetDefinition = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");

        Model outputModel = Model.create(
                ModelDefinition.create(1, "Model", CoordinateModel.CM_3D, 1, 0, new AttributeSetDefinition[]{attributeSetDefinition}));

        int id = 1;
        // On a freshly created model the count is 0, so ids run 1, 2, 3 and so on.
        int idModel = outputModel.getObjectCount();

        // One attribute set is shared by every point written.
        AttributeSet attributeSet = AttributeSet.create(outputModel.getDefinition().getAttributeSet(0), 0, new Object[]{}, true);

        for(int i=0;i<coordinates.size();i++) {
            // Null entries are skipped without consuming an id, so ids stay consecutive.
            if(coordinates.get(i)==null)
                continue;
            // Points are converted from DETECTOR_CRS to POINTCLOUD_CRS before being written, so
            // the file is in the point cloud's CRS.
            outputModel.addObject(SpatialInformationObject.create(id + idModel,
                    SpatialPoint.create(CoordinateModel.CM_3D, CRSTransform.transformCoordinate(coordinates.get(i), railDetector.DETECTOR_CRS, railDetector.POINTCLOUD_CRS)),
                    attributeSet), true);
            id++;
        }

        // Write failures are only printed; they do not interrupt detection.
        try {
            FileUtils.createOVFFile(outputModel, RailDetector.pendingText, railDetector.POINTCLOUD_CRS, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Get rotation angle of line
     *
     * @return rotation angle
     *
     */
    protected static double getRotationAngle(OLine3D line){
        double angle;

        List<Coord3dDouble> points;
        points = new ArrayList<>();
        points.add(line.getPoint0().getCoordinate());
        points.add(line.getPoint1().getCoordinate());

        Equation2D equation2D;
        // Only the two endpoints define the equation, so the angle is that of the line through
        // them relative to Y.
        equation2D = new Equation2D(points);

        angle = equation2D.getAngleToY();

        return angle;

    }

    /**
     * Get bounds of first segment/branch
     *
     * @param ends extremities of line
     * @param rotationAngle rotation angle
     * @param maxDistanceX max distance in x dimension
     * @param maxDistanceZ max distance in z dimension
     *
     */
    protected static Coord3dDouble[] getBoundsSegment1(Coord3dDouble[] ends, double rotationAngle, double maxDistanceX, double maxDistanceZ){

        Coord3dDouble[] ends_rotated;
        // The bounds are taken in the rotated frame, where the box is axis-aligned. They are
        // rotated back afterwards, so the result is a box oriented along the ends rather than an
        // axis-aligned one.
        ends_rotated = Rotations.rotateCoordinates3D(ends, rotationAngle);

        SpatialBounds bounds_rotated;
        bounds_rotated = PointsUtils.getBounds(Arrays.asList(ends_rotated));

        Coord3dDouble[] bounds_rotated_2;
        // Padding is added on X and Z only; the Y span stays exactly that of the ends. For rotated
        // ends with X in [0, 1.5] and maxDistanceX 0.2, X becomes [-0.2, 1.7]. The corners follow
        // a fixed order: X varies slowest, then Y, then Z.
        bounds_rotated_2 = new Coord3dDouble[]{
                new Coord3dDouble(bounds_rotated.getMinX() - maxDistanceX, bounds_rotated.getMinY(), bounds_rotated.getMinZ() - maxDistanceZ),
                new Coord3dDouble(bounds_rotated.getMinX() - maxDistanceX, bounds_rotated.getMaxY(), bounds_rotated.getMinZ() - maxDistanceZ),
                new Coord3dDouble(bounds_rotated.getMaxX() + maxDistanceX, bounds_rotated.getMinY(), bounds_rotated.getMinZ() - maxDistanceZ),
                new Coord3dDouble(bounds_rotated.getMaxX() + maxDistanceX, bounds_rotated.getMaxY(), bounds_rotated.getMinZ() - maxDistanceZ),
                new Coord3dDouble(bounds_rotated.getMinX() - maxDistanceX, bounds_rotated.getMinY(), bounds_rotated.getMaxZ() + maxDistanceZ),
                new Coord3dDouble(bounds_rotated.getMinX() - maxDistanceX, bounds_rotated.getMaxY(), bounds_rotated.getMaxZ() + maxDistanceZ),
                new Coord3dDouble(bounds_rotated.getMaxX() + maxDistanceX, bounds_rotated.getMinY(), bounds_rotated.getMaxZ() + maxDistanceZ),
                new Coord3dDouble(bounds_rotated.getMaxX() + maxDistanceX, bounds_rotated.getMaxY(), bounds_rotated.getMaxZ() + maxDistanceZ)
        };

        Coord3dDouble[] bounds = Rotations.rotateBackCoordinates3D(bounds_rotated_2, rotationAngle);

        return bounds;

    }

    /**
     * Get bounds of next segment/branch
     *
     * @param previousSegment previous segment/branch
     * @param length length of next segment/branch
     * @param width width of next segment/branch
     * @param maxDistanceZ max distance in z dimension
     * @param step next step
     *
     */
    protected static Coord3dDouble[] getBoundsNextSegment(RailSegmentEmbedded previousSegment, double length, double width, double maxDistanceZ, int step){
        OLine3D line = previousSegment.getDirection();
        double stepFactor = length / line.getLength();
        // Line parameters are fractions of this line's length: 0 is point0, 1 is point1.
        // stepFactor converts the metre length into that unit. For a 10 m direction and length 5,
        // stepFactor is 0.5, so step 0 spans t = 1 to 1.5 (the 5 m just past point1) and step 1
        // spans t = 1.5 to 2.
        OPoint3D o_center1 = line.getPoint(1 + (step * stepFactor));
        OPoint3D o_center2 = line.getPoint(1 + ((step + 1) * stepFactor));

        OLine2D lineAtPoint1 = new OLine2D(line.getPoint0().to2D(), line.getPoint1().to2D(), false);
        OLine2D perpendicularBounds = lineAtPoint1.getPerpendicular(o_center1.to2D());
        OLine2D perpendicularBounds2 = lineAtPoint1.getPerpendicular(o_center2.to2D());

        Coord3dDouble[] ends = previousSegment.getEnds();
        // The search width is the span between the two ends plus width on each side. For ends 1.5
        // apart and width 0.3 this gives 2.1.
        double width1 = CoordinateUtils.distance3D(ends[0], ends[1]);
        width1 += (width * 2);

        // This converts the metre width into the perpendicular line's own parameter. Each side is
        // then cut at ±half of it around the crossing with the direction line, so each
        // cross-section is width1 wide and centred on that line.
        double stepFactorPerpendicularBounds = width1 / perpendicularBounds.getLength();
        double stepFactorPerpendicularBounds2 = width1 / perpendicularBounds2.getLength();

        double corner1Line1 = perpendicularBounds.getIntersection(lineAtPoint1);
        double corner2Line2 = perpendicularBounds2.getIntersection(lineAtPoint1);


        OPoint2D[] cornersPerpendicularBounds = new OPoint2D[2];
        cornersPerpendicularBounds[0] = perpendicularBounds.getPoint(corner1Line1 - (0.5 * stepFactorPerpendicularBounds));
        cornersPerpendicularBounds[1] = perpendicularBounds.getPoint(corner1Line1 + (0.5 * stepFactorPerpendicularBounds));

        OPoint2D[] cornersPerpendicularBounds2 = new OPoint2D[2];
        cornersPerpendicularBounds2[0] = perpendicularBounds2.getPoint(corner2Line2 - (0.5 * stepFactorPerpendicularBounds2));
        cornersPerpendicularBounds2[1] = perpendicularBounds2.getPoint(corner2Line2 + (0.5 * stepFactorPerpendicularBounds2));

        double z1 = ends[0].getZ();
        double z2 = ends[1].getZ();

        int compare = z1<z2 ? -1 : (z1 == z2 ? 0 : 1);

        // The Z band runs from the lower end's z minus maxDistanceZ to the higher end's z plus
        // maxDistanceZ.
        double minZ = (compare <= 0 ? z1 : z2) - maxDistanceZ;
        double maxZ = (compare <= 0 ? z2 : z1) + maxDistanceZ;


        // Corner order is fixed: 0-3 walk the bottom ring (near-left, far-left, far-right,
        // near-right) at minZ, and 4-7 repeat the same ring at maxZ. Code reading the box by index
        // relies on this order.
        Coord3dDouble[] boundingBox = new Coord3dDouble[8];
        boundingBox[0] = new Coord3dDouble(cornersPerpendicularBounds[0].getX(), cornersPerpendicularBounds[0].getY(), minZ);
        boundingBox[1] = new Coord3dDouble(cornersPerpendicularBounds2[0].getX(), cornersPerpendicularBounds2[0].getY(), minZ);
        boundingBox[2] = new Coord3dDouble(cornersPerpendicularBounds2[1].getX(), cornersPerpendicularBounds2[1].getY(), minZ);
        boundingBox[3] = new Coord3dDouble(cornersPerpendicularBounds[1].getX(), cornersPerpendicularBounds[1].getY(), minZ);
        boundingBox[4] = new Coord3dDouble(cornersPerpendicularBounds[0].getX(), cornersPerpendicularBounds[0].getY(), maxZ);
        boundingBox[5] = new Coord3dDouble(cornersPerpendicularBounds2[0].getX(), cornersPerpendicularBounds2[0].getY(), maxZ);
        boundingBox[6] = new Coord3dDouble(cornersPerpendicularBounds2[1].getX(), cornersPerpendicularBounds2[1].getY(), maxZ);
        boundingBox[7] = new Coord3dDouble(cornersPerpendicularBounds[1].getX(), cornersPerpendicularBounds[1].getY(), maxZ);

        return boundingBox;
    }

    /**
     * Get bounds of next segment/branch
     *
     * @param previousSegment previous segment/branch
     * @param length length of next segment/branch
     * @param width width of next segment/branch
     * @param maxDistanceZ max distance in z dimension
     * @param step next step
     *
     */
    protected static Coord3dDouble[] getBoundsNextSegment(SingleRailSegmentEmbedded previousSegment, double length, double width, double maxDistanceZ, int step){
        OLine3D line = previousSegment.getDirection();
        double stepFactor = length / line.getLength();
        OPoint3D o_center1 = line.getPoint(1 + (step * stepFactor));
        OPoint3D o_center2 = line.getPoint(1 + ((step + 1) * stepFactor));

        OLine2D lineAtPoint1 = new OLine2D(line.getPoint0().to2D(), line.getPoint1().to2D(), false);
        OLine2D perpendicularBounds = lineAtPoint1.getPerpendicular(o_center1.to2D());
        OLine2D perpendicularBounds2 = lineAtPoint1.getPerpendicular(o_center2.to2D());

        Coord3dDouble ends = previousSegment.getEnd();
        // A single rail has one end, so the box is centred on the direction line with width on
        // each side. For width 0.3 the box is 0.6 across.
        double width1 = width * 2;

        double stepFactorPerpendicularBounds = width1 / perpendicularBounds.getLength();
        double stepFactorPerpendicularBounds2 = width1 / perpendicularBounds2.getLength();

        double corner1Line1 = perpendicularBounds.getIntersection(lineAtPoint1);
        double corner2Line2 = perpendicularBounds2.getIntersection(lineAtPoint1);


        OPoint2D[] cornersPerpendicularBounds = new OPoint2D[2];
        cornersPerpendicularBounds[0] = perpendicularBounds.getPoint(corner1Line1 - (0.5 * stepFactorPerpendicularBounds));
        cornersPerpendicularBounds[1] = perpendicularBounds.getPoint(corner1Line1 + (0.5 * stepFactorPerpendicularBounds));

        OPoint2D[] cornersPerpendicularBounds2 = new OPoint2D[2];
        cornersPerpendicularBounds2[0] = perpendicularBounds2.getPoint(corner2Line2 - (0.5 * stepFactorPerpendicularBounds2));
        cornersPerpendicularBounds2[1] = perpendicularBounds2.getPoint(corner2Line2 + (0.5 * stepFactorPerpendicularBounds2));

        // The Z band is symmetric around the single end's height.
        double minZ = ends.getZ() - maxDistanceZ;
        double maxZ = ends.getZ() + maxDistanceZ;


        // Corner order matches the two-rail overload: bottom ring at 0-3, top ring at 4-7.
        Coord3dDouble[] boundingBox = new Coord3dDouble[8];
        boundingBox[0] = new Coord3dDouble(cornersPerpendicularBounds[0].getX(), cornersPerpendicularBounds[0].getY(), minZ);
        boundingBox[1] = new Coord3dDouble(cornersPerpendicularBounds2[0].getX(), cornersPerpendicularBounds2[0].getY(), minZ);
        boundingBox[2] = new Coord3dDouble(cornersPerpendicularBounds2[1].getX(), cornersPerpendicularBounds2[1].getY(), minZ);
        boundingBox[3] = new Coord3dDouble(cornersPerpendicularBounds[1].getX(), cornersPerpendicularBounds[1].getY(), minZ);
        boundingBox[4] = new Coord3dDouble(cornersPerpendicularBounds[0].getX(), cornersPerpendicularBounds[0].getY(), maxZ);
        boundingBox[5] = new Coord3dDouble(cornersPerpendicularBounds2[0].getX(), cornersPerpendicularBounds2[0].getY(), maxZ);
        boundingBox[6] = new Coord3dDouble(cornersPerpendicularBounds2[1].getX(), cornersPerpendicularBounds2[1].getY(), maxZ);
        boundingBox[7] = new Coord3dDouble(cornersPerpendicularBounds[1].getX(), cornersPerpendicularBounds[1].getY(), maxZ);

        return boundingBox;
    }

    /**
     * Extract points from point cloud using spatial bounds
     *
     * @param railDetector rail detector algorithm
     * @param searchBounds spatial bounds
     *
     */
    protected static List<Coord3dDouble> getPointCloudCoordinates(RailDetector railDetector, SpatialBounds searchBounds){
        List<Coord3dDouble> coordinatesPointCloud = null;

        // Null or invalid bounds give null, not an empty list, so callers must check for null.
        if(searchBounds!=null && !searchBounds.isInvalid()){
            coordinatesPointCloud =
                    PointCloudUtils.getCoordinatesBounds3D(
                            railDetector.pointCloud,
                            railDetector.POINTCLOUD_CRS,
                            railDetector.DETECTOR_CRS,
                            searchBounds,
                            0.0,
                            railDetector.params.classificationInclude,
                            railDetector.params.classificationExclude);
        }

        return coordinatesPointCloud;
    }

    /**
     * Rotate line in z axis around origin
     * -> Earth frame of reference
     *
     * @param oLine line
     * @param rotationAngle rotation angle
     *
     */
    protected static OLine3D rotateBack(OLine3D oLine, double rotationAngle) {
        OLine3D line1Rotated;
        Coord3dDouble[] coordinates = new Coord3dDouble[2];
        // Only the two endpoints are rotated. The pivot is the origin, not a point of the line.
        coordinates[0] = Rotations.rotateBackCoordinates3D(oLine.getPoint0().getCoordinate(), rotationAngle);
        coordinates[1] = Rotations.rotateBackCoordinates3D(oLine.getPoint1().getCoordinate(), rotationAngle);
        line1Rotated = OLine3D.fromCoordinates(coordinates[0], coordinates[1]);
        return line1Rotated;
    }

    /**
     * Rotate line in z axis around first point of line
     * -> Local frame of reference
     *
     * @param oLine line
     * @param angle rotation angle
     *
     */
    protected static OLine3D rotateLineFirst(OLine3D oLine, double angle) {
        OPoint3D pt1 = oLine.getPoint0();
        OPoint3D pt2 = oLine.getPoint0();
        OPoint3D pt3 = oLine.getPoint1();

        // Offsets are taken relative to point0, so the rotation pivots on it and point0 keeps its
        // position.
        OPoint3D point1 = new OPoint3D(pt2.getX() - pt1.getX(),
                pt2.getY() - pt1.getY(),
                pt2.getZ() - pt1.getZ(),false);

        OPoint3D point2 = new OPoint3D(pt3.getX() - pt1.getX(),
                pt3.getY() - pt1.getY(),
                pt3.getZ() - pt1.getZ(),false);

        OPoint3D newPoint1 = point1.rotate2D(angle);
        OPoint3D newPoint2 = point2.rotate2D(angle);

        // Translate the rotated points back to their original positions
        OPoint3D rotatedPoint1 = new OPoint3D(newPoint1.getX() + pt1.getX(),
                newPoint1.getY() + pt1.getY(),
                newPoint1.getZ() + pt1.getZ(), false);

        OPoint3D rotatedPoint2 = new OPoint3D(newPoint2.getX() + pt1.getX(),
                newPoint2.getY() + pt1.getY(),
                newPoint2.getZ() + pt1.getZ(), false);

        // Create a new 3D line using the rotated points
        OLine3D rotatedLine = new OLine3D(rotatedPoint1, rotatedPoint2, false);
        return rotatedLine;
    }

    /**
     * Translate line in x axis
     *
     * @param oLine line
     * @param distance translation distance
     *
     */
    private static OLine3D shiftLineX(OLine3D oLine, double distance){
        OPoint3D pt1 = oLine.getPoint0();
        OPoint3D pt2 = oLine.getPoint1();

        // The shift is along the world X axis regardless of the line's direction.
        OPoint3D nposPt1 = new OPoint3D(pt1.getX()+distance,
                pt1.getY(),
                pt1.getZ(),false);

        OPoint3D nposPt2 = new OPoint3D(pt2.getX()+distance,
                pt2.getY(),
                pt2.getZ(),false);

        // Create a new 3D line with the adjusted points
        OLine3D shiftedLine = new OLine3D(nposPt1, nposPt2, false);
        return shiftedLine;

    }

    /**
     * Translate line in z axis
     *
     * @param oLine line
     * @param distance translation distance
     *
     */
    protected static OLine3D moveLineZ(OLine3D oLine, double distance){
        OPoint3D pt1 = oLine.getPoint0();
        OPoint3D pt2 = oLine.getPoint1();

        OPoint3D nposPt1 = new OPoint3D(pt1.getX(),
                pt1.getY(),
                pt1.getZ()+distance,false);

        OPoint3D nposPt2 = new OPoint3D(pt2.getX(),
                pt2.getY(),
                pt2.getZ()+distance,
                false);

        // Create a new 3D line with the adjusted points
        OLine3D shiftedLine = new OLine3D(nposPt1, nposPt2, false);
        return shiftedLine;

    }

    /**
     * equalize two lines
     *
     * @param lines two corresponding lines (rail 1 and rail 2)
     * @param coordinates coordinates corresponding to rail 1 and rail 2
     * @param width expected width between rail 1 and rail 2
     * @param maxDistance max distance
     *
     */
    protected static OLine3D[] equalize(OLine3D[] lines, List<Coord3dDouble> coordinates, double width, double maxDistance){
        List<Coord3dDouble> coordinatesLine1;
        List<Coord3dDouble> coordinatesLine2;

        SpatialBounds spatialBoundsCoordinates =
                PointsUtils.getBounds(coordinates);

        //Sort ymin ymax
        OLine3D line1;
        OLine3D line2;
        // Both lines are cut to the Y span of the coordinates. Point0 is kept at the same Y end as
        // in the input line, so a line rising in Y starts at minY and a falling line starts at
        // maxY.
        if(lines[0].getPoint1().getY()>lines[0].getPoint0().getY()){
            line1 = new OLine3D(lines[0].getPoint(lines[0].getPointAtY(spatialBoundsCoordinates.getMinY())), lines[0].getPoint(lines[0].getPointAtY(spatialBoundsCoordinates.getMaxY())), false);
            line2 = new OLine3D(lines[1].getPoint(lines[1].getPointAtY(spatialBoundsCoordinates.getMinY())), lines[1].getPoint(lines[1].getPointAtY(spatialBoundsCoordinates.getMaxY())), false);
        }else {
            line1 = new OLine3D(lines[0].getPoint(lines[0].getPointAtY(spatialBoundsCoordinates.getMaxY())), lines[0].getPoint(lines[0].getPointAtY(spatialBoundsCoordinates.getMinY())), false);
            line2 = new OLine3D(lines[1].getPoint(lines[1].getPointAtY(spatialBoundsCoordinates.getMaxY())), lines[1].getPoint(lines[1].getPointAtY(spatialBoundsCoordinates.getMinY())), false);
        }

        double currentWidth;
        // Width is the 3D distance between the two midpoints, unlike getDistanceLines, which
        // ignores Z.
        OPoint3D o_point_1 = line1.getPoint(0.5);
        OPoint3D o_point_2 = line2.getPoint(0.5);
        currentWidth = o_point_1.getDistance(o_point_2);

        double deltaWidth = Math.abs(currentWidth-width);

        // Within 0.01 of the expected width, the trimmed lines are returned without a shift.
        if(deltaWidth<=0.01)
            return new OLine3D[]{line1, line2};


        coordinatesLine1 = new ArrayList<>();
        coordinatesLine2 = new ArrayList<>();

        // Each coordinate goes to at most one rail. A point within maxDistance of both counts for
        // line1, and a point at exactly maxDistance counts for neither.
        for(Coord3dDouble coordinate : coordinates){
            double distanceLine1 = getDistanceToLine(line1, coordinate);
            if(distanceLine1<maxDistance) {
                coordinatesLine1.add(coordinate);
            } else {
                double distanceLine2 = getDistanceToLine(line2, coordinate);
                if(distanceLine2<maxDistance) {
                    coordinatesLine2.add(coordinate);
                }
            }
        }

        Statistics.getAverageZ(coordinatesLine1);
        Statistics.getAverageZ(coordinatesLine2);

        // Only line2 moves, by deltaWidth along the X axis. The sign depends on which line has the
        // smaller X at point0 and on whether the gap must widen or narrow; line1 is kept as is.
        if(line1.getPoint0().getX()<line2.getPoint0().getX()){
            line2 = shiftLineX(line2, currentWidth<width ? deltaWidth : deltaWidth * -1);
        }else{
            line2 = shiftLineX(line2, currentWidth<width ? deltaWidth * -1 : deltaWidth);
        }


        return new OLine3D[]{line1, line2};
    }

    /**
     * Get distance point-line in 3D
     *
     * @param line line
     * @param coordinate point
     *
     */
    private static double getDistanceToLine(OLine3D line, Coord3dDouble coordinate){
        OPoint3D centerPoint = OPoint3D.fromCoordinate(coordinate,false);
        // This is the distance from the point to its projection on the line.
        OPoint3D projectedPoint = line.getProjectionPoint(centerPoint);
        return projectedPoint.getDistance(centerPoint);
    }

    /**
     * Get top point from list of coordinates
     *
     * @param coordinates coordinates
     *
     */
    protected static Coord3dDouble getTopZ(List<Coord3dDouble> coordinates){
        if(coordinates==null || coordinates.isEmpty())
            return null;

        Coord3dDouble topZ = null;

        // Ties keep the first coordinate found with the highest Z.
        for(Coord3dDouble c : coordinates)
            if(topZ==null || c.getZ()>topZ.getZ())
                topZ = c;

        return topZ;
    }

    /**
     * Get centroid from one point to another
     *
     * @param topZLine1 point 1
     * @param topZLine2 point 2
     *
     */
    protected static Coord3dDouble getCenter(Coord3dDouble topZLine1, Coord3dDouble topZLine2){
        // Returns the midpoint, or null if either point is null.
        if(topZLine1==null || topZLine2==null)
            return null;

        return new Coord3dDouble(0.5*(topZLine1.getX()+topZLine2.getX()), 0.5*(topZLine1.getY()+topZLine2.getY()), 0.5*(topZLine1.getZ()+topZLine2.getZ()));
    }

    /**
     * Generate points along a polyline using a regular step
     *
     * @param coordinates coordinates
     * @param step distance between generated points
     *
     */
    protected static List<Coord3dDouble> generatePointsLine(List<Coord3dDouble> coordinates, double step){
        List<Coord3dDouble> pointsLine = new ArrayList<Coord3dDouble>();

        // Fewer than two coordinates yield an empty list.
        if(coordinates==null || coordinates.size()<2)
            return pointsLine;

        pointsLine.add(coordinates.get(0));

        // currentLength carries the distance walked since the last emitted point, so spacing stays
        // regular across vertex boundaries.
        double currentLength = 0;

        for(int i=0; i<coordinates.size()-1; i++){
            OLine3D line;
            // A segment that cannot be built is skipped, and its length is not added to the
            // carried distance.
            try {
                line = OLine3D.fromCoordinates(coordinates.get(i), coordinates.get(i + 1));
            } catch (Exception ex){
                continue;
            }

            double currentStep = 0;
            double distance = line.getLength();

            // Example with step 1 and segments of 0.4 and 2.0: the first segment only accumulates
            // 0.4. The second emits points at 0.6 and 1.6 along it, then carries 0.4 forward.
            if(currentLength + distance >= step){
                currentStep = step - currentLength;

                OPoint3D currentPoint = line.getPoint(LineUtils.convertToLineDistance(line, currentStep));
                pointsLine.add(currentPoint.getCoordinate());

                // The comparison is strict, so a point falling exactly on the segment end is left
                // to the next segment.
                while(currentStep+step < line.getLength()){
                    currentStep = currentStep+step;

                    currentPoint = line.getPoint(LineUtils.convertToLineDistance(line, currentStep));
                    pointsLine.add(currentPoint.getCoordinate());
                }

                currentLength = line.getLength()-currentStep;
            }else{
                currentLength = currentLength+line.getLength();
            }
        }

        // The last coordinate is always appended, even when the last regular point lies very close
        // to it.
        pointsLine.add(coordinates.get(coordinates.size()-1));

        return pointsLine;

    }

    /**
     * Create two first lines
     *
     * @param ends coordinates
     *
     */
    protected static OLine3D[] createFirstLines(Coord3dDouble[] ends){
        // ends needs at least three entries. ends[0] and ends[1] define lineA, and ends[2] only
        // positions lineB.
        OLine3D lineA = OLine3D.fromCoordinates(ends[0], ends[1]);
        OPoint3D mp0 = OPoint3D.fromCoordinate(ends[2], true);
        OPoint3D projectionPoint = lineA.getProjectionPoint(mp0);

        // This is the offset from lineA to ends[2], measured at ends[2]'s projection.
        Vector vector = Vector.fromOPoints3D(projectionPoint, mp0);

        // lineB is lineA shifted by that offset, so it is parallel to lineA and passes through the
        // projection of ends[2].
        OLine3D lineB = new OLine3D(translatePoint(lineA.getPoint0(), vector), translatePoint(lineA.getPoint1(), vector), true);

        return new OLine3D[]{lineA, lineB};
    }

    /**
     * Create one first line
     *
     * @param ends coordinates
     *
     */
    protected static OLine3D createFirstLine(Coord3dDouble[] ends){
        return OLine3D.fromCoordinates(ends[0], ends[1]);
    }

    /**
     * Translate point
     *
     * @param point point to translate
     * @param vector translation vector
     *
     */
    private static OPoint3D translatePoint(OPoint3D point, Vector vector){
        return new OPoint3D(
                point.getX() + vector.getX(),
                point.getY() + vector.getY(),
                point.getZ() + vector.getZ(),
                point.isMutable());
    }

    /**
     * Move two lines closer to one another
     *
     * @param lines two parallel lines
     * @param distance distance increment
     *
     */
    protected static OLine3D[] moveLinesCloser(OLine3D[] lines, double distance){
        // The direction runs from the midpoint of line 0 to the midpoint of line 1.
        Vector diffVector = Vector.fromOPoints3D(lines[0].getPoint(0.5), lines[1].getPoint(0.5));
        diffVector.normalize();
        Vector resVector = diffVector;
        Vector resVector2 = new Vector(-1.0*resVector.getX(), -1.0*resVector.getY(), -1.0*resVector.getZ());

        // Each line moves half of distance toward the other, so the midpoint gap shrinks by
        // distance in total. For example, a gap of 1.5 with distance 0.1 becomes 1.4. A negative
        // distance moves the lines apart.
        OLine3D[] newLines = new OLine3D[]{
                OLine3D.fromPoints(translatePoint(lines[0].getPoint0(), multiplyBy(diffVector, 0.5*distance)), translatePoint(lines[0].getPoint1(), multiplyBy(diffVector, 0.5*distance))),
                OLine3D.fromPoints(translatePoint(lines[1].getPoint0(), multiplyBy(resVector2, 0.5*distance)), translatePoint(lines[1].getPoint1(), multiplyBy(resVector2, 0.5*distance)))
        };

        return newLines;
    }

    /**
     * Multiply vector by scalar
     *
     * @param vector vector to multiply
     * @param multiplier scalar
     *
     */
    protected static Vector multiplyBy(Vector vector, double multiplier){
        return new Vector(multiplier*vector.getX(), multiplier*vector.getY(), multiplier*vector.getZ());
    }


    /**
     * Move lines in the same direction
     *
     * @param lines two parallel lines
     * @param transformVector transform vector
     *
     */
    protected static OLine3D[] moveLines(OLine3D[] lines, Vector transformVector){
        OLine3D[] resLines = new OLine3D[lines.length];

        // A zero vector returns the same array instance; otherwise a new array with new lines is
        // returned. Callers must not assume they get a copy.
        if(transformVector.getMagnitude()==0)
            return lines;

        for(int i=0;i<lines.length;i++){
            resLines[i] = new OLine3D(translatePoint(lines[i].getPoint0(), transformVector), translatePoint(lines[i].getPoint1(), transformVector), true);
        }
        return resLines;
    }

    /**
     * Move line in the same direction
     *
     * @param line line
     * @param transformVector transform vector
     *
     */
    protected static OLine3D moveLine(OLine3D line, Vector transformVector){
        // A zero vector returns the same line instance rather than a copy.
        if(transformVector.getMagnitude()==0)
            return line;

        return new OLine3D(translatePoint(line.getPoint0(), transformVector), translatePoint(line.getPoint1(), transformVector), true);
    }

    /**
     * Move points in the same direction
     *
     * @param oPoints list of points
     * @param transformVector transform vector
     *
     */
    protected static OPoint3D[] movePoints(OPoint3D[] oPoints, Vector transformVector){
        OPoint3D[] res = new OPoint3D[oPoints.length];

        // A zero vector returns the same array instance rather than a copy.
        if(transformVector.getMagnitude()==0)
            return oPoints;

        for(int i=0;i<oPoints.length;i++)
            res[i] = translatePoint(oPoints[i], transformVector);

        return res;
    }

    /**
     * Remove coordinates which are not located within a path
     *
     * @param coordinates coordinates
     * @param path path
     *
     */
    protected static List<Coord3dDouble> filterToPath(List<Coord3dDouble> coordinates, SPath path){
        List<Coord3dDouble> newList = new ArrayList<>();

        // The containment test is 2D; Z is ignored.
        for(Coord3dDouble coordinate : coordinates)
            if(path.contains(coordinate.getX(), coordinate.getY()))
                newList.add(coordinate);

        return newList;
    }

    /**
     * Get distance between center of two lines
     *
     * @param a line 1
     * @param b line 2
     *
     */
    protected static double getDistanceLines(OLine3D a, OLine3D b){
        OPoint3D centerA = a.getPoint(0.5);
        OPoint3D centerB = b.getPoint(0.5);

        // This is the horizontal distance between midpoints; Z is ignored.
        return centerA.to2D().getDistance(centerB.to2D());
    }

}
