/*
 * Static helpers for the rail detectors: debug export of features and points to OVF files,
 * eight-corner search boxes around rail segments and the steps beyond them, point cloud queries
 * inside bounds, and geometry that translates, rotates, clips and resamples lines and points.
 * Coordinates fetched by getPointCloudCoordinates are converted into the detector CRS, and the
 * debug point export converts them back to the point cloud CRS before writing. The class keeps no
 * state of its own. The only shared data is a caller's Vector history array: updatePrevious shifts
 * new vectors into it and getAverageVector averages over it. getMaxDiff, getMaxDiffEmbedded and
 * equalize derive heights and rail spacing from point lists passed in by the caller.
 */
package com.torvibex.app.ext.feature_detection.rails;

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
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Utils {

    /**
     * Adds each detected feature's object to the detector model from Rail.getModel and writes that
     * model as an OVF file to the detector's output path in the point cloud CRS. A null list only
     * logs to standard output. Write failures are printed and swallowed, so the caller gets no
     * signal that the export failed.
     */
    protected static void print(List<DetectedFeature> features, RailDetector railDetector) {
        if (features == null) {
            System.out.println(" **** print features == null");
            return;
        }

        Model model = Rail.getModel(DetectionFeature.MODEL_TYPE_DETECTOR);
        for (DetectedFeature feature : features) {
            model.addObject(feature.getObject(), true);
        }

        try {
            FileUtils.createOVFFile(model,
                    railDetector.outputPath,
                    railDetector.POINTCLOUD_CRS, null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Debug logging gate: the message goes to Message.print under the "DetectorRails" tag only
     * when dev is true.
     */
    public static void print(boolean dev, String obj) {
        if (dev) Message.print("DetectorRails", obj);
    }

    /**
     * Exports debug points as a standalone 3D model with a single attribute set, and only when dev
     * is true and the list holds at least one element.
     */
    protected static void print(boolean dev, RailDetector railDetector, List<Coord3dDouble> points) {
        if (!dev) return;
        if (points == null || points.isEmpty()) return;

        AttributeSetDefinition attributeSetDefinition = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");

        Model model = Model.create(ModelDefinition.create(1L, "Model", CoordinateModel.CM_3D, 1, 0, new AttributeSetDefinition[]{attributeSetDefinition}));

        // Object IDs start at modelCount + 1 and rise by one per written point. A null entry is
        // skipped before the counter moves, so it does not use up an ID.
        int modelCount = model.getObjectCount();

        // One attribute set with no values is shared by every point object written below.
        AttributeSet attributeSet = AttributeSet.create(model.getDefinition().getAttributeSet(0), 0L, new Object[]{}, true);

        int modelCounter = 1;
        for (int i = 0; i < points.size(); i++) {
            if (points.get(i) == null) continue;
            // Points arrive in the detector CRS and are converted back to the point cloud CRS, so
            // the file matches the CRS passed to createOVFFile.
            SpatialPoint sp = SpatialPoint.create(CoordinateModel.CM_3D, CRSTransform.transformCoordinate(points.get(i), railDetector.DETECTOR_CRS, railDetector.POINTCLOUD_CRS));
            SpatialInformationObject sio = SpatialInformationObject.create((modelCounter + modelCount), sp, attributeSet);
            model.addObject(sio, true);
            modelCounter++;
        }

        try {
            FileUtils.createOVFFile(model,
                    railDetector.outputPath,
                    railDetector.POINTCLOUD_CRS, null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fits an Equation2D through the line's two endpoints only and returns that equation's angle
     * to the Y axis.
     */
    protected static double getRotationAngle(OLine3D line) {
        List<Coord3dDouble> inputCoords = new ArrayList<>();
        inputCoords.add(line.getPoint0().getCoordinate());
        inputCoords.add(line.getPoint1().getCoordinate());
        Equation2D equation2D = new Equation2D(inputCoords);
        return equation2D.getAngleToY();
    }

    /**
     * Builds an oriented box around the segment ends. The ends are rotated by rotation, an
     * axis-aligned box is taken in that frame, and its eight corners are rotated back. X is padded
     * by margin and Z by heightMargin on both sides, while Y gets no padding, so along Y the box
     * reaches only as far as the ends do. Corners 0-3 form the bottom face and 4-7 the top. Within
     * each face the order is (minX,minY), (minX,maxY), (maxX,minY), (maxX,maxY).
     */
    protected static Coord3dDouble[] getBoundsSegment1(Coord3dDouble[] ends, double rotation, double margin, double heightMargin) {
        Coord3dDouble[] rotatedEnds = Rotations.rotateCoordinates3D(ends, rotation);

        Coord3dDouble[] rotatedBounds = new Coord3dDouble[8];
        List<Coord3dDouble> coordinates = Arrays.asList(rotatedEnds);
        SpatialBounds sp = PointsUtils.getBounds(coordinates);
        // Example in the rotated frame: ends spanning x 0..1.5, y 0..10 and z 0..0.2, with margin
        // 0.5 and heightMargin 0.3, give corners over x -0.5..2, y 0..10 and z -0.3..0.5.
        rotatedBounds[0] = new Coord3dDouble(sp.getMinX() - margin, sp.getMinY(), sp.getMinZ() - heightMargin);
        rotatedBounds[1] = new Coord3dDouble(sp.getMinX() - margin, sp.getMaxY(), sp.getMinZ() - heightMargin);
        rotatedBounds[2] = new Coord3dDouble(sp.getMaxX() + margin, sp.getMinY(), sp.getMinZ() - heightMargin);
        rotatedBounds[3] = new Coord3dDouble(sp.getMaxX() + margin, sp.getMaxY(), sp.getMinZ() - heightMargin);
        rotatedBounds[4] = new Coord3dDouble(sp.getMinX() - margin, sp.getMinY(), sp.getMaxZ() + heightMargin);
        rotatedBounds[5] = new Coord3dDouble(sp.getMinX() - margin, sp.getMaxY(), sp.getMaxZ() + heightMargin);
        rotatedBounds[6] = new Coord3dDouble(sp.getMaxX() + margin, sp.getMinY(), sp.getMaxZ() + heightMargin);
        rotatedBounds[7] = new Coord3dDouble(sp.getMaxX() + margin, sp.getMaxY(), sp.getMaxZ() + heightMargin);

        Coord3dDouble[] bounds = Rotations.rotateBackCoordinates3D(rotatedBounds, rotation);
        return bounds;
    }

    /**
     * Builds the box for the seriesIndex-th step of segmentLength beyond the direction line. rel
     * expresses segmentLength as a fraction of the direction's length, so the two cross-sections
     * sit at parameters 1 + seriesIndex*rel and 1 + (seriesIndex+1)*rel, past Point1 for a
     * non-negative seriesIndex. Example: direction length 20 and segmentLength 5 give rel 0.25,
     * and seriesIndex 2 puts the faces at 1.5 and 1.75, which is 10 and 15 units past Point1.
     */
    protected static Coord3dDouble[] getBoundsNextSegment(RailSegment segment, double segmentLength, double margin, double heightMargin, int seriesIndex) {
        OLine3D direction = segment.getDirection();
        double rel = segmentLength / direction.getLength();

        OPoint3D intermediatePoint = direction.getPoint(1 + seriesIndex * rel);
        OPoint3D intermediatePoint2 = direction.getPoint(1 + (seriesIndex + 1) * rel);

        // The base line and both perpendiculars are built in XY only; the height range is set
        // separately through bottomZ and topZ.
        OLine2D baseLine2D = new OLine2D(direction.getPoint0().to2D(), direction.getPoint1().to2D(), false);
        OLine2D rotatedLine2D = baseLine2D.getPerpendicular(intermediatePoint.to2D());
        OLine2D rotatedLine2D2 = baseLine2D.getPerpendicular(intermediatePoint2.to2D());

        Coord3dDouble[] originalPoints = segment.getEnds();

        // The cross-section width is the 3D distance between the two rail ends plus margin on each
        // side; ends 1.5 apart with margin 0.5 give a width of 2.5.
        double length = CoordinateUtils.distance3D(originalPoints[0], originalPoints[1]) + 2 * margin;

        // Dividing by each perpendicular's length turns the width into a span of that line's
        // parameter, which is how getPoint is addressed here.
        double rel1 = length / rotatedLine2D.getLength();
        double rel2 = length / rotatedLine2D2.getLength();

        // iPoint is the parameter where each perpendicular meets the base line. Stepping half the
        // span to either side centres the width on the base line.
        double iPoint = rotatedLine2D.getIntersection(baseLine2D);
        double iPoint2 = rotatedLine2D2.getIntersection(baseLine2D);

        OPoint2D[] bounds1 = {rotatedLine2D.getPoint(iPoint - rel1 * 0.5), rotatedLine2D.getPoint(iPoint + rel1 * 0.5)};
        OPoint2D[] bounds2 = {rotatedLine2D2.getPoint(iPoint2 - rel2 * 0.5), rotatedLine2D2.getPoint(iPoint2 + rel2 * 0.5)};

        int orientation = 0;
        if (originalPoints[0].getZ() < originalPoints[1].getZ()) {
            orientation = -1;
        } else if (originalPoints[0].getZ() == originalPoints[1].getZ()) {
            orientation = 0;
        } else orientation = +1;

        // Both faces take their height range from both rail ends, so a tilted cross-section makes
        // the box taller by the height difference between the ends.
        double bottomZ = Math.min(originalPoints[0].getZ(), originalPoints[1].getZ()) - heightMargin;
        double topZ = Math.max(originalPoints[0].getZ(), originalPoints[1].getZ()) + heightMargin;

        Coord3dDouble[] bounds = new Coord3dDouble[8];
        // Corners 0-3 are the bottom face at the lower end's z minus heightMargin, 4-7 the top face
        // at the higher end's z plus heightMargin; even indices come from the iPoint - rel side, 0/1 and 4/5 from
        // the first perpendicular, 2/3 and 6/7 from the second.
        bounds[0] = new Coord3dDouble(bounds1[0].getX(), bounds1[0].getY(), bottomZ);
        bounds[1] = new Coord3dDouble(bounds1[1].getX(), bounds1[1].getY(), bottomZ);

        bounds[2] = new Coord3dDouble(bounds2[0].getX(), bounds2[0].getY(), bottomZ);
        bounds[3] = new Coord3dDouble(bounds2[1].getX(), bounds2[1].getY(), bottomZ);

        bounds[4] = new Coord3dDouble(bounds1[0].getX(), bounds1[0].getY(), topZ);
        bounds[5] = new Coord3dDouble(bounds1[1].getX(), bounds1[1].getY(), topZ);

        bounds[6] = new Coord3dDouble(bounds2[0].getX(), bounds2[0].getY(), topZ);
        bounds[7] = new Coord3dDouble(bounds2[1].getX(), bounds2[1].getY(), topZ);

        return bounds;
    }

    /**
     * Single-rail form of the method above. The cross-sections are placed the same way, but the
     * width is centred on the direction line and the height range is this one end's Z plus or
     * minus heightMargin. The corner order matches the RailSegment overload, so both results can
     * be handled alike.
     */
    protected static Coord3dDouble[] getBoundsNextSegment(SingleRailSegment segment, double segmentLength, double margin, double heightMargin, int seriesIndex) {
        OLine3D direction = segment.getDirection();
        double rel = segmentLength / direction.getLength();

        OPoint3D intermediatePoint = direction.getPoint(1 + seriesIndex * rel);
        OPoint3D intermediatePoint2 = direction.getPoint(1 + (seriesIndex + 1) * rel);

        OLine2D baseLine2D = new OLine2D(direction.getPoint0().to2D(), direction.getPoint1().to2D(), false);
        OLine2D rotatedLine2D = baseLine2D.getPerpendicular(intermediatePoint.to2D());
        OLine2D rotatedLine2D2 = baseLine2D.getPerpendicular(intermediatePoint2.to2D());

        Coord3dDouble originalPoints = segment.getEnd();

        // With no second rail, the width is only margin on each side; margin 0.4 gives a box 0.8
        // wide.
        double length = 2 * margin;

        double rel1 = length / rotatedLine2D.getLength();
        double rel2 = length / rotatedLine2D2.getLength();

        double iPoint = rotatedLine2D.getIntersection(baseLine2D);
        double iPoint2 = rotatedLine2D2.getIntersection(baseLine2D);

        OPoint2D[] bounds1 = {rotatedLine2D.getPoint(iPoint - rel1 * 0.5), rotatedLine2D.getPoint(iPoint + rel1 * 0.5)};
        OPoint2D[] bounds2 = {rotatedLine2D2.getPoint(iPoint2 - rel2 * 0.5), rotatedLine2D2.getPoint(iPoint2 + rel2 * 0.5)};

        Coord3dDouble[] bounds = new Coord3dDouble[8];
        bounds[0] = new Coord3dDouble(bounds1[0].getX(), bounds1[0].getY(), originalPoints.getZ() - heightMargin);
        bounds[1] = new Coord3dDouble(bounds1[1].getX(), bounds1[1].getY(), originalPoints.getZ() - heightMargin);

        bounds[2] = new Coord3dDouble(bounds2[0].getX(), bounds2[0].getY(), originalPoints.getZ() - heightMargin);
        bounds[3] = new Coord3dDouble(bounds2[1].getX(), bounds2[1].getY(), originalPoints.getZ() - heightMargin);

        bounds[4] = new Coord3dDouble(bounds1[0].getX(), bounds1[0].getY(), originalPoints.getZ() + heightMargin);
        bounds[5] = new Coord3dDouble(bounds1[1].getX(), bounds1[1].getY(), originalPoints.getZ() + heightMargin);

        bounds[6] = new Coord3dDouble(bounds2[0].getX(), bounds2[0].getY(), originalPoints.getZ() + heightMargin);
        bounds[7] = new Coord3dDouble(bounds2[1].getX(), bounds2[1].getY(), originalPoints.getZ() + heightMargin);

        return bounds;
    }

    /**
     * Returns null, not an empty list, when the bounds are null or invalid, so callers must test
     * for null. Otherwise the points inside the bounds are read from the detector's point cloud,
     * converted from the point cloud CRS into the detector CRS, and filtered by the classification
     * include and exclude lists in the detector's parameters.
     */
    public static List<Coord3dDouble> getPointCloudCoordinates(RailDetector railDetector, SpatialBounds bounds) {
        if (bounds == null || bounds.isInvalid()) return null;

        return PointCloudUtils.getCoordinatesBounds3D(railDetector.pointCloud,
                railDetector.POINTCLOUD_CRS,
                railDetector.DETECTOR_CRS,
                bounds,
                0.0,
                railDetector.params.classificationInclude,
                railDetector.params.classificationExclude);
    }

    /**
     * Same query for the embedded-rail detector, reading the same fields from that detector type;
     * null or invalid bounds again give null.
     */
    public static List<Coord3dDouble> getPointCloudCoordinates(com.torvibex.app.ext.feature_detection.rails_embedded.RailDetector railDetector, SpatialBounds bounds) {
        if (bounds == null || bounds.isInvalid()) return null;

        return PointCloudUtils.getCoordinatesBounds3D(railDetector.pointCloud,
                railDetector.POINTCLOUD_CRS,
                railDetector.DETECTOR_CRS,
                bounds,
                0.0,
                railDetector.params.classificationInclude,
                railDetector.params.classificationExclude);
    }

    // For rotation bounds
    protected static OLine3D rotateBack(OLine3D line, double rotation) {
        // Each endpoint goes through Rotations.rotateBackCoordinates3D with the same rotation, the
        // counterpart of the rotate step in getBoundsSegment1, and a new line is built from the
        // results.
        Coord3dDouble[] points = new Coord3dDouble[2];

        points[0] = Rotations.rotateBackCoordinates3D(line.getPoint0().getCoordinate(), rotation);
        points[1] = Rotations.rotateBackCoordinates3D(line.getPoint1().getCoordinate(), rotation);

        OLine3D line2 = OLine3D.fromCoordinates(points[0], points[1]);

        return line2;
    }

    /*
    * Rotates the initially extended line to get the top and bottom line that forms a rectangle
    */
    protected static OLine3D rotateLineFirst(OLine3D line, double rotatedBounds) {
        // Point0 is the pivot. Coordinates are shifted so Point0 sits at the origin, rotated with
        // rotate2D by the given angle, then shifted back. Point0's offset is zero, so Point0 stays
        // fixed and only Point1 swings around it.
        OPoint3D P0 = line.getPoint0();
        OPoint3D A = line.getPoint0();

        OPoint3D B = line.getPoint1();

        OPoint3D A1 = new OPoint3D(A.getX() - P0.getX(), A.getY() - P0.getY(), A.getZ() - P0.getZ(), false);
        OPoint3D B1 = new OPoint3D(B.getX() - P0.getX(), B.getY() - P0.getY(), B.getZ() - P0.getZ(), false);
        A1 = A1.rotate2D(rotatedBounds);
        B1 = B1.rotate2D(rotatedBounds);
        A1 = new OPoint3D(A1.getX() + P0.getX(), A1.getY() + P0.getY(), A1.getZ() + P0.getZ(), false);
        B1 = new OPoint3D(B1.getX() + P0.getX(), B1.getY() + P0.getY(), B1.getZ() + P0.getZ(), false);

        OLine3D firstLine = new OLine3D(A1, B1, false);
        return firstLine;
    }

    /*
     * Rotates the initially extended line to get the top and bottom line that forms a rectangle
     */
    protected static OLine3D rotateLineSecond(OLine3D line, double rotatedBounds) {
        // Same rotation as rotateLineFirst but pivoting on Point1, so Point1 stays fixed and
        // Point0 swings. Applied to the same line, the two methods give lines pivoting at opposite
        // ends.
        OPoint3D P0 = line.getPoint1();
        OPoint3D A = line.getPoint0();

        OPoint3D B = line.getPoint1();

        OPoint3D A1 = new OPoint3D(A.getX() - P0.getX(), A.getY() - P0.getY(), A.getZ() - P0.getZ(), false);
        OPoint3D B1 = new OPoint3D(B.getX() - P0.getX(), B.getY() - P0.getY(), B.getZ() - P0.getZ(), false);
        A1 = A1.rotate2D(rotatedBounds);
        B1 = B1.rotate2D(rotatedBounds);
        A1 = new OPoint3D(A1.getX() + P0.getX(), A1.getY() + P0.getY(), A1.getZ() + P0.getZ(), false);
        B1 = new OPoint3D(B1.getX() + P0.getX(), B1.getY() + P0.getY(), B1.getZ() + P0.getZ(), false);

        OLine3D secondLine = new OLine3D(A1, B1, false);
        return secondLine;
    }

    /**
     * Shifts both endpoints along X only by dist and keeps Y and Z; equalize uses it to correct
     * the rail spacing.
     */
    private static OLine3D translateLineX(OLine3D line, double dist) {
        OPoint3D toTransform = line.getPoint0();
        OPoint3D toTransform1 = line.getPoint1();

        OPoint3D translatedPoint = new OPoint3D(toTransform.getX() + dist, toTransform.getY(), toTransform.getZ(), false);
        OPoint3D translatedPoint1 = new OPoint3D(toTransform1.getX() + dist, toTransform1.getY(), toTransform1.getZ(), false);

        return new OLine3D(translatedPoint, translatedPoint1, false);
    }

    /**
     * Shifts both endpoints vertically by dist and leaves their XY position unchanged.
     */
    protected static OLine3D moveLineZ(OLine3D line, double dist) {
        OPoint3D toTransform = line.getPoint0();
        OPoint3D toTransform1 = line.getPoint1();

        OPoint3D translatedPoint = new OPoint3D(toTransform.getX(), toTransform.getY(), toTransform.getZ() + dist, false);
        OPoint3D translatedPoint1 = new OPoint3D(toTransform1.getX(), toTransform1.getY(), toTransform1.getZ() + dist, false);

        return new OLine3D(translatedPoint, translatedPoint1, false);
    }

    /**
     * Adds only the vector's X and Y to each point, keeps each Z and returns new mutable points.
     * The debug strings read input[0] and input[1] and are built even though printing is off, so
     * the array needs at least two elements.
     */
    public static OPoint3D[] movePoints2D(OPoint3D[] input, Vector vEqualize) {
        print(false, "[move points 2D] distance 0 = " + input[0].getDistance(input[1]));
        OPoint3D[] translated = new OPoint3D[input.length];

        for (int i = 0; i < input.length; i++) {
            boolean mutable = true;
            double x = input[i].getX() + vEqualize.getX();
            double y = input[i].getY() + vEqualize.getY();
            OPoint3D translatedPoint = new OPoint3D(x, y, input[i].getZ(), mutable);
            translated[i] = translatedPoint;
        }

        print(false, "[move points 2D] distance 1 = " + translated[0].getDistance(translated[1]));
        return translated;
    }

    /**
     * Clips two detected rails to the Y range of the point cloud. When their spacing differs from
     * trackDistance, the second rail is shifted along X to correct it. detectedTracks needs at
     * least two lines. The result always holds the clipped line0 followed by line1.
     */
    protected static OLine3D[] equalize(OLine3D[] detectedTracks, List<Coord3dDouble> pointCloudCoords, double trackDistance, double equalizeTolerance) {
		/* TODO
		 * Zoek de twee rails die samen bij een track horen
		 * Zoek de twee rails die samen het verste uit elkaar staan
		 * Herken die als primary rails
		 * Dit betekent ook dat primary == detectedTracks[0] niet altijd het geval is
		 * De tweede primary rail wordt hierna zo verschoven dat die aan parallel loopt aan de eerste
		 * Vervolgens kan de eerste detectedTrack worden bepaald als degene die verst weg ligt
		 * Dan berekent men de avg z van de pointCloudCoords die het dichtst bij detectedTrack[0] zitten
		 * Dan berekent men de avg z van de pointCloudCoords die het dichtst bij detectedTrack[1] zitten
		 * De track met de hoogte waarde wordt zo verschoven dat die even hoog ligt met de andere
		 * Return de twee delected tracks
		 */

        SpatialBounds bounds = PointsUtils.getBounds(pointCloudCoords);

        OLine3D line0;
        OLine3D line1;

        // Both lines take their orientation from track 0: from minY to maxY when track 0 runs
        // towards increasing Y, otherwise from maxY to minY. This way their parameters and
        // midpoints correspond.
        if (detectedTracks[0].getPoint1().getY() > detectedTracks[0].getPoint0().getY()) {
            line0 = new OLine3D(detectedTracks[0].getPoint(detectedTracks[0].getPointAtY(bounds.getMinY())), detectedTracks[0].getPoint(detectedTracks[0].getPointAtY(bounds.getMaxY())), false);
            line1 = new OLine3D(detectedTracks[1].getPoint(detectedTracks[1].getPointAtY(bounds.getMinY())), detectedTracks[1].getPoint(detectedTracks[1].getPointAtY(bounds.getMaxY())), false);
        } else {
            line0 = new OLine3D(detectedTracks[0].getPoint(detectedTracks[0].getPointAtY(bounds.getMaxY())), detectedTracks[0].getPoint(detectedTracks[0].getPointAtY(bounds.getMinY())), false);
            line1 = new OLine3D(detectedTracks[1].getPoint(detectedTracks[1].getPointAtY(bounds.getMaxY())), detectedTracks[1].getPoint(detectedTracks[1].getPointAtY(bounds.getMinY())), false);
        }

        // Check distance
        double dist = line0.getPoint(0.5).getDistance(line1.getPoint(0.5));
        // The gap is measured in 3D between the midpoints, so a height difference between the
        // rails adds to it.
        double diff = Math.abs(dist - trackDistance);
        // Midpoint spacing within 0.01 of trackDistance leaves both lines unchanged. Example:
        // trackDistance 1.435 and measured 1.46 give diff 0.025, so line 1 is moved 0.025 along X
        // towards line 0.
        if (diff > 0.01) {
            // A point within equalizeTolerance of line0 is assigned to line0 and never tested
            // against line1, so each point ends up in at most one list.
            List<Coord3dDouble> nearLine0 = new ArrayList<>();
            List<Coord3dDouble> nearLine1 = new ArrayList<>();

            // TODO: here the double check goes wrong -.-

            for (Coord3dDouble coordinate : pointCloudCoords) {
                // use getOwnPerpendicular
                double distance0 = getDistanceToLine(line0, coordinate);
                if (distance0 < equalizeTolerance) nearLine0.add(coordinate);
                else {
                    double distance1 = getDistanceToLine(line1, coordinate);
                    if (distance1 < equalizeTolerance) nearLine1.add(coordinate);
                }
            }

            double avgZ0 = Statistics.getAverageZ(nearLine0);
            double avgZ1 = Statistics.getAverageZ(nearLine1);

            // The X order of the start points decides the sign. With line0 on the smaller-X side,
            // a positive trackDistance - dist moves line1 away from it; otherwise the sign is
            // flipped. The shift is along X only, so it equals the change in spacing only when the
            // lines run parallel to Y.
            if (line0.getPoint0().getX() < line1.getPoint0().getX()) {
                line1 = translateLineX(line1, trackDistance - dist);
            } else {
                line1 = translateLineX(line1, -1 * (trackDistance - dist));
            }
        }
        return new OLine3D[]{line0, line1};
    }

    /**
     * Offset of the point from the line, measured as the distance to the point's projection from
     * getProjectionPoint.
     */
    private static double getDistanceToLine(OLine3D line, Coord3dDouble point) {
        OPoint3D point1 = OPoint3D.fromCoordinate(point, false);
        OPoint3D projectionPoint = line.getProjectionPoint(point1);
        double distance = projectionPoint.getDistance(point1);
        return distance;
    }

    /**
     * Returns the coordinate with the largest Z. On ties the first one found is kept, because the
     * comparison is strict. Null or empty input gives null.
     */
    protected static Coord3dDouble getTopZ(List<Coord3dDouble> pointCloudCoords) {
        if (pointCloudCoords == null || pointCloudCoords.isEmpty()) return null;
        Coord3dDouble highestZ = null;
        for (Coord3dDouble coord : pointCloudCoords) {
            if (highestZ == null || coord.getZ() > highestZ.getZ()) highestZ = coord;
        }
        return highestZ;
    }

    /**
     * Midpoint of two coordinates, or null if either is null; (0,0,0) and (2,4,6) give (1,2,3).
     */
    public static Coord3dDouble getCenter(Coord3dDouble coordinate, Coord3dDouble coordinate1) {
        if (coordinate == null || coordinate1 == null) return null;
        double x = 0.5 * (coordinate.getX() + coordinate1.getX());
        double y = 0.5 * (coordinate.getY() + coordinate1.getY());
        double z = 0.5 * (coordinate.getZ() + coordinate1.getZ());
        Coord3dDouble center = new Coord3dDouble(x, y, z);
        return center;
    }

    /**
     * Resamples a polyline at a fixed spacing measured along its length and keeps the first and
     * last vertex. Fewer than two vertices give a new empty list. Exactly two return the input
     * list itself, without resampling.
     */
    protected static List<Coord3dDouble> generatePointsLine(List<Coord3dDouble> endPoints, double spacing) {
        List<Coord3dDouble> points = new ArrayList<>();
        if (endPoints == null || endPoints.size() < 2) return points;
        else if (endPoints.size() == 2) {
            return endPoints;
        } else {
            points.add(endPoints.get(0));
            // rest carries the length walked since the last emitted point across vertices, so the
            // spacing continues evenly around corners.
            double rest = 0;
            for (int i = 0; i < endPoints.size() - 1; i++) {
                OLine3D line;
                try {
                    // A segment that cannot be built is skipped, and its length is not added to
                    // rest.
                    line = OLine3D.fromCoordinates(endPoints.get(i), endPoints.get(i + 1));
                } catch (Exception e) {
                    continue;
                }
                double len = line.getLength();
                // Example on a straight run with vertices at 0, 3 and 7 and spacing 2. The first
                // segment emits 2 and leaves rest 1. The second starts at 2 - 1 = 1 (position 4),
                // then emits 6 and leaves rest 1. Appending the final vertex gives 0, 2, 4, 6, 7.
                if (len + rest >= spacing) {
                    double dist = spacing - rest;
                    // Convert to line distance
                    double distToAppend1 = LineUtils.convertToLineDistance(line, dist);
                    points.add(line.getPoint(distToAppend1).getCoordinate());
                    // The strict test means a sample falling exactly on a segment's end is not
                    // emitted here. rest then equals spacing, so the next segment emits it at its
                    // start with dist 0.
                    while (dist + spacing < line.getLength()) {
                        dist += spacing;
                        double distToAppend2 = LineUtils.convertToLineDistance(line, dist);
                        points.add(line.getPoint(distToAppend2).getCoordinate());
                    }
                    rest = line.getLength() - dist;
                } else {
                    rest += line.getLength();
                }
            }
            // The last vertex is always appended, so the final gap can be shorter than spacing.
            points.add(endPoints.get(endPoints.size() - 1));
            return points;
        }
    }

    /**
     * Turns detection ends into initial rail lines. With three coordinates, line0 joins the first
     * two, and line1 is line0 shifted by the offset from the third point's projection on line0 to
     * that point, so line1 is parallel to line0 and passes through the third point. Example: ends
     * (0,0,0) and (0,10,0) with third point (1.5,4,0) project to (0,4,0) and give line1 from
     * (1.5,0,0) to (1.5,10,0). Two coordinates give one line; any other count returns null.
     */
    public static OLine3D[] createFirstLines(Coord3dDouble[] ends) {
        if (ends.length == 3) {
            // two ends, one center point
            OLine3D line0 = OLine3D.fromCoordinates(ends[0], ends[1]);
            OPoint3D centerpoint = OPoint3D.fromCoordinate(ends[2], true);

            OPoint3D n = line0.getProjectionPoint(centerpoint);
            Vector vNormal = Vector.fromOPoints3D(n, centerpoint);
            OPoint3D pProjectionP0 = translatePoint(line0.getPoint0(), vNormal);
            OPoint3D pProjectionP1 = translatePoint(line0.getPoint1(), vNormal);

            boolean mutable = true;
            OLine3D line1 = new OLine3D(pProjectionP0, pProjectionP1, mutable);

            return new OLine3D[]{line0, line1};
        } else if (ends.length == 2) {
            OLine3D line0 = OLine3D.fromCoordinates(ends[0], ends[1]);
            return new OLine3D[]{line0};
        } else {
            return null;
        }
    }

    /**
     * Adds the full 3D vector and keeps the input point's mutability flag.
     */
    private static OPoint3D translatePoint(OPoint3D toTranslate, Vector translation) {
        double x = toTranslate.getX() + translation.getX();
        double y = toTranslate.getY() + translation.getY();
        double z = toTranslate.getZ() + translation.getZ();
        OPoint3D translated = new OPoint3D(x, y, z, toTranslate.isMutable());
        return translated;
    }

    protected static OLine3D[] moveLinesCloser(OLine3D[] lines, double dist) {
        Vector vector = Vector.fromOPoints3D(lines[0].getPoint(0.5), lines[1].getPoint(0.5));
        vector.normalize();
        Vector vector1 = negateVector(vector);

        OLine3D newLine1 = OLine3D.fromPoints(translatePoint(lines[0].getPoint0(), multiplyBy(vector, dist * 0.5)), translatePoint(lines[0].getPoint1(), multiplyBy(vector, dist * 0.5)));
        OLine3D newLine2 = OLine3D.fromPoints(translatePoint(lines[1].getPoint0(), multiplyBy(vector1, dist * 0.5)), translatePoint(lines[1].getPoint1(), multiplyBy(vector1, dist * 0.5)));

        return new OLine3D[]{newLine1, newLine2};
    }

    /**
     * Point form of moveLinesCloser: each point moves dist/2 along the line joining them, so dist
     * 0.2 shortens a 1.6 gap to 1.4.
     */
    public static OPoint3D[] movePointsCloser(OPoint3D[] points, double dist) {
        Vector vector = Vector.fromOPoints3D(points[0], points[1]);
        vector.normalize();
        Vector vector1 = negateVector(vector);

        OPoint3D newPoint1 = translatePoint(points[0], multiplyBy(vector, dist * 0.5));
        OPoint3D newPoint2 = translatePoint(points[1], multiplyBy(vector1, dist * 0.5));

        return new OPoint3D[]{newPoint1, newPoint2};
    }

    /*
     * Make translation mutable
     */
    public static OPoint3D movePoint(OPoint3D input, Vector vEqualize) {

        // Unlike movePoints2D, the vector's Z is added too. Unlike translatePoint, the result is
        // mutable whatever the input's flag.
        double x = input.getX() + vEqualize.getX();
        double y = input.getY() + vEqualize.getY();
        double z = input.getZ() + vEqualize.getZ();

        OPoint3D translatedPoint = new OPoint3D(x, y, z, true);

        return translatedPoint;
    }

    private static Vector negateVector(Vector vector) {
        double x = -1 * vector.getX();
        double y = -1 * vector.getY();
        double z = -1 * vector.getZ();
        Vector negated = new Vector(x, y, z);
        return negated;
    }

    /**
     * Scales every component; the closer-moving methods use it to turn the unit vector into a
     * half-distance offset.
     */
    public static Vector multiplyBy(Vector vector, double multiplier) {
        double x = multiplier * vector.getX();
        double y = multiplier * vector.getY();
        double z = multiplier * vector.getZ();
        Vector multiplied = new Vector(x, y, z);
        return multiplied;
    }

    /**
     * A zero-length vector returns the same array, so the result may be the caller's own array.
     * Otherwise a new array of mutable lines is returned, each endpoint shifted by the full 3D
     * vector.
     */
    protected static OLine3D[] moveLines(OLine3D[] points, Vector vEqualize) {
        if (vEqualize.getMagnitude() == 0) return points;

        OLine3D[] translated = new OLine3D[points.length];

        for (int i = 0; i < points.length; i++) {
            boolean mutable = true;
            OPoint3D translated0 = translatePoint(points[i].getPoint0(), vEqualize);
            OPoint3D translated1 = translatePoint(points[i].getPoint1(), vEqualize);
            OLine3D translatedLine = new OLine3D(translated0, translated1, mutable);
            translated[i] = translatedLine;
        }

        return translated;
    }

    /**
     * Same shortcut for a single line: a zero-length vector returns the argument itself, otherwise
     * a new mutable line is built.
     */
    protected static OLine3D moveLine(OLine3D line, Vector vector) {
        if (vector.getMagnitude() == 0) return line;

        boolean mutable = true;
        OPoint3D translated0 = translatePoint(line.getPoint0(), vector);
        OPoint3D translated1 = translatePoint(line.getPoint1(), vector);

        return new OLine3D(translated0, translated1, mutable);
    }

    /**
     * Horizontal distance between the two midpoints. Unlike the spacing check in equalize, height
     * is ignored.
     */
    protected static double getDistanceLines(OLine3D line0, OLine3D line1) {
        return line0.getPoint(0.5).to2D().getDistance(line1.getPoint(0.5).to2D());
    }

    /**
     * Keeps the coordinates whose XY lies inside viewPath, in input order, as a new list; Z plays
     * no part.
     */
    protected static List<Coord3dDouble> filterToPath(List<Coord3dDouble> pointCloudCoords, SPath viewPath) {
        List<Coord3dDouble> filtered = new ArrayList<>();
        for (Coord3dDouble coord : pointCloudCoords) {
            if (viewPath.contains(coord.getX(), coord.getY())) filtered.add(coord);
        }
        return filtered;
    }

    /**
     * Counts points within range of coord in the horizontal plane. The bounds check around coord
     * is a cheap prefilter before the exact circular test. A point at exactly range is counted,
     * and so is coord itself if it appears in the list.
     */
    public static int countContext(Coord3dDouble coord, List<Coord3dDouble> points, double range) {
        int counter = 0;
        SpatialBounds bounds = SpatialBounds.fromCoordinate(coord, range, range, 0);
        for (Coord3dDouble pt : points) {
            if (bounds.contains2D(pt)) {
                if (CoordinateUtils.distance2D(pt, coord) <= range) counter++;
            }
        }
        return counter;
    }

    /**
     * Removes every null entry in place: removeAll drops each element found in nulls, so all nulls
     * go. The list must support removal.
     */
    public static void removeNulls(List<Coord3dDouble> pointCloudCoords) {
        List<Coord3dDouble> nulls = new ArrayList<>();
        for (Coord3dDouble coordinate : pointCloudCoords) {
            if (coordinate == null) nulls.add(coordinate);
        }
        pointCloudCoords.removeAll(nulls);
    }

    /**
     * Plain mean of Z; Z values 1, 2 and 6 give 3. Null or empty input returns 0, which cannot be
     * told apart from a real mean of 0.
     */
    public static double getAverageZ(Coord3dDouble[] coordinates) {
        if (coordinates == null || coordinates.length == 0) return 0;
        double z = 0;
        for (Coord3dDouble coord : coordinates) {
            z += coord.getZ();
        }
        z /= 1.0 * coordinates.length;
        return z;
    }

    /**
     * For each rail end, points within 1.5*width horizontally are split into two groups. The inner
     * disc (under 0.5*width) keeps its highest Z and the surrounding ring keeps its lowest Z. Each
     * end gives inner maximum minus ring minimum, or 0 when either group is empty, and the result
     * is the mean over the two ends. A point near both ends counts for each.
     */
    public static double getMaxDiff(OPoint3D[] ends, List<Coord3dDouble> coordinatesInPath, double width) {
        /*
        Substract top cloth from near end minimum
        Substract top cloth from mid end maximum
        Then check whether a difference between these instances is found

        Substract this difference from the center point
         */

        Double nearTC0 = null;  // Near top cloth
        Double midTC0 = null;

        Double nearTC1 = null;  // Near top cloth
        Double midTC1 = null;

        Coord3dDouble end1 = ends[0].getCoordinate();
        Coord3dDouble end2 = ends[1].getCoordinate();

        for (Coord3dDouble point : coordinatesInPath) {
            double distance0 = CoordinateUtils.distance2D(end1, point);
            double distance1 = CoordinateUtils.distance2D(end2, point);

            // Example with width 0.1: the inner disc has radius 0.05 and the ring reaches 0.15.
            // Inner maximum 10.20 and ring minimum 10.05 give 0.15 for this end. If the other end
            // has no ring points, the result is (0.15 + 0) / 2 = 0.075.
            if (distance0 < 1.5 * width) {
                if (distance0 < 0.5 * width) {
                    // Consider as near top cloth
                    if (nearTC0 == null || point.getZ() > nearTC0) {
                        nearTC0 = point.getZ();
                    }
                } else {
                    // Consider as mid top cloth
                    if (midTC0 == null || point.getZ() < midTC0) {
                        midTC0 = point.getZ();
                    }
                }
            }
            if (distance1 < 1.5 * width) {
                if (distance1 < 0.5 * width) {
                    // Consider as near top cloth
                    if (nearTC1 == null || point.getZ() > nearTC1) {
                        nearTC1 = point.getZ();
                    }
                } else {
                    // Consider as mid top cloth
                    if (midTC1 == null || point.getZ() < midTC1) {
                        midTC1 = point.getZ();
                    }
                }
            }
        }

        // The division by two is fixed, so an end without data still pulls the result towards 0.
        double tc0 = 0;
        if (nearTC0 != null && midTC0 != null) {
            tc0 = nearTC0 - midTC0;
        }
        double tc1 = 0;
        if (nearTC1 != null && midTC1 != null) {
            tc1 = nearTC1 - midTC1;
        }
        return (tc0 + tc1) * 0.5;
    }

    /**
     * Mirror of getMaxDiff for embedded rails. The inner disc keeps its lowest Z, stored in midTC,
     * and the ring keeps its highest Z, stored in nearTC, so each end gives ring maximum minus
     * inner minimum. The value is positive when the surroundings rise above the lowest point at
     * the end; ring maximum 5.30 and inner minimum 5.22 give 0.08. Empty groups and the averaging
     * work as in getMaxDiff.
     */
    public static double getMaxDiffEmbedded(OPoint3D[] ends, List<Coord3dDouble> coordinatesInPath, double width) {
        /*
        Substract top cloth from near end minimum
        Substract top cloth from mid end maximum
        Then check whether a difference between these instances is found

        Substract this difference from the center point
         */

        Double nearTC0 = null;  // Near top cloth
        Double midTC0 = null;

        Double nearTC1 = null;  // Near top cloth
        Double midTC1 = null;

        Coord3dDouble end1 = ends[0].getCoordinate();
        Coord3dDouble end2 = ends[1].getCoordinate();

        for (Coord3dDouble point : coordinatesInPath) {
            double distance0 = CoordinateUtils.distance2D(end1, point);
            double distance1 = CoordinateUtils.distance2D(end2, point);

            if (distance0 < 1.5 * width) {
                if (distance0 < 0.5 * width) {
                    // Consider as near top cloth
                    if (midTC0 == null || point.getZ() < midTC0) {
                        midTC0 = point.getZ();
                    }
                } else {
                    // Consider as mid top cloth
                    if (nearTC0 == null || point.getZ() > nearTC0) {
                        nearTC0 = point.getZ();
                    }
                }
            }
            if (distance1 < 1.5 * width) {
                if (distance1 < 0.5 * width) {
                    // Consider as near top cloth
                    if (midTC1 == null || point.getZ() < midTC1) {
                        midTC1 = point.getZ();
                    }
                } else {
                    // Consider as mid top cloth
                    if (nearTC1 == null || point.getZ() > nearTC1) {
                        nearTC1 = point.getZ();
                    }
                }
            }
        }

        double tc0 = 0;
        if (nearTC0 != null && midTC0 != null) {
            tc0 = nearTC0 - midTC0;
        }
        double tc1 = 0;
        if (nearTC1 != null && midTC1 != null) {
            tc1 = nearTC1 - midTC1;
        }
        return (tc0 + tc1) * 0.5;
    }

    /**
     * Averages the current vector with the non-null entries of the history array. A null history
     * returns track unchanged, even when track is null. A null track is left out, and if nothing
     * remains the zero vector is returned. Example: track (2,0,0) with history [(0,2,0), null]
     * gives (1,1,0).
     */
    protected static Vector getAverageVector(Vector track, Vector[] previous) {
        if (previous == null) return track;

        int counter = 0;
        double x = 0;
        double y = 0;
        double z = 0;
        if (track != null) {
            x += track.getX();
            y += track.getY();
            z += track.getZ();
            counter++;
        }
        for (Vector vector : previous) {
            if (vector == null) continue;
            x += vector.getX();
            y += vector.getY();
            z += vector.getZ();
            counter++;
        }

        if (counter == 0) return new Vector(0, 0, 0);

        x /= 1.0 * counter;
        y /= 1.0 * counter;
        z /= 1.0 * counter;

        return new Vector(x, y, z);
    }

    /**
     * Shifts the history one place back, dropping the oldest entry, and stores toAdd at index 0,
     * so [a, b, c] becomes [new, a, b]. A null history is ignored, but an empty array fails at the
     * write to index 0. A null toAdd is stored and later skipped by getAverageVector.
     */
    protected static void updatePrevious(Vector[] previous, Vector toAdd) {
        if (previous == null) return;
        for (int i = previous.length - 1; i > 0; i--)  previous[i] = previous[i - 1];
        previous[0] = toAdd;
    }

    /**
     * Tests on which side of the track's 2D line each trajectory point lies. It returns true as
     * soon as two points fall on different sides, meaning the trajectory crosses the line. It
     * returns false when all points share one side, which includes an empty or single-point
     * trajectory. A null track counts as a match.
     */
    protected static boolean detectionTrackIsTrackOfTrajectory(OLine3D track, Coord3dDouble[] trajectory) {
        if (track == null) return true;
        OLine2D track2D = LineUtils.to2D(track);
        Boolean side = null;
        for (Coord3dDouble coordinate : trajectory) {
            OPoint2D pt2D = OPoint2D.fromCoordinate(coordinate, true);
            boolean leftSide = LineUtils.isToLeft(track2D, pt2D);
            if (side == null) side = leftSide;
            if (leftSide != side) return true;
        }
        return false;
    }
}
