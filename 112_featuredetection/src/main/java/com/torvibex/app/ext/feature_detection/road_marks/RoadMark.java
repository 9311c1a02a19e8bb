/*
 * Turns the grouped point-cloud segments of one road mark into polylines, then into detected
 * features. convertPointsLine first orders the segments into pointsLine: segment centers plus
 * outer ends for solid marks, or end pairs per dash for dashed marks. getPointOptions then walks
 * pointsLine, samples nearby cloud points and slides a mark-width window across the line to place
 * left, right and center points. smoothLine can resample and smooth those lists, and getFeatures
 * wraps each list as a SpatialLine feature with legend values and ids counted from featureID. The
 * point lists are shared state, so these calls depend on running in that order.
 */
package com.torvibex.app.ext.feature_detection.road_marks;

import com.torvibex.app.ext.feature_detection.detection.DetectionFeature;
import com.torvibex.app.ext.feature_detection.detection.PointCloudUtils;
import com.torvibex.app.ext.feature_detection.math_tools.LineUtils;
import com.torvibex.app.ext.feature_detection.math_tools.Points2D;
import com.torvibex.app.ext.feature_detection.math_tools.Points3D;
import com.torvibex.app.ext.feature_detection.math_tools.Statistics;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.detection.DetectionAttributes;
import com.torvibex.detection.FeatureAttributes;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.LineFinder;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.tool.Strings;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Road mark built from point cloud segments, with its center, left and right lines.
 */
public class RoadMark {
    /** Line type names.*/
    public static String LINE_TYPE_LEFT = "Left";
    /**
     * Left, Right and Center are position values that getFeatures writes into the legend; they are
     * never compared with lineType.
     */
    public static String LINE_TYPE_RIGHT = "Right";
    public static String LINE_TYPE_CENTER = "Center";
    /**
     * lineType is matched against dashed and solid with case-sensitive equals; any other value,
     * unknown included, gives convertPointsLine no points and so an empty pointsLine.
     */
    public static String LINE_TYPE_DASHED = "dashed";
    public static String LINE_TYPE_SOLID = "solid";
    public static String LINE_TYPE_UNKNWON = "unknown";

    /** Array of segments for each feature.*/
    private List<List<CloudPoint>> segments;
    /** Type of the mark line (solid or dashed).*/
    private String lineType;
    /** List of 3D points representing the road mark line.*/
    protected List<Coord3dDouble> pointsLine;
    /** List of 3D points representing the central road lines.*/
    protected List<Coord3dDouble> pointsLineCenter;
    /** List of 3D points representing the left limit of the road marks.*/
    protected List<Coord3dDouble> pointsLineLeft;
    /** List of 3D points representing the right limit of the road marks.*/
    protected List<Coord3dDouble> pointsLineRight;
    /** Flag used to return each segment of a "dashed" mark line as its own feature*/
    private boolean returnDashedSegments;
    /** Flag used to create the output lines as closed*/
    private boolean closed;
    /** Feature ID. */
    private int featureID;

    /**
     * The segment list is stored by reference, and convertPointsLine only reads it. lineType is
     * later used as the receiver of equals, so it has to be non-null. closed only affects the
     * whole-line features of getFeatures, because dash pieces are built open.
     */
    public RoadMark(List<List<CloudPoint>> segments, String lineType, boolean closed) {
        this.segments = segments;
        this.lineType = lineType;
        this.closed = closed;
    }

    /**
     * Creates a list of 3D points of the road marks point position.
     */
    protected void convertPointsLine(boolean getDashedOriginPoint) {
        // Collects the ordered mark points, whose coordinates replace pointsLine at the end. With
        // getDashedOriginPoint true, single-point segments of a dashed mark are left out, so only
        // the ends of fitted segments remain.
        List<CloudPoint> pointsFeature = new ArrayList<>();

        //Nothing to convert
        if (segments == null || segments.size() == 0) {
            // Returning here skips the assignment at the end, so pointsLine keeps whatever value
            // it had before this call.
            return;
        }

        // Solid marks become one continuous line through the segment centers, extended to the
        // outer ends of the first and last segments.
        if (lineType.equals(RoadMark.LINE_TYPE_SOLID)) {
            List<Coord3dDouble> centerSegments = new ArrayList<>();

            // A lone solid segment has no neighbour to order against, so only the two ends from
            // SegmentAux.getSegmentEnds are used.
            if (segments.size() < 2) {
                if (segments.size() == 1) {
                    pointsFeature.addAll(Arrays.asList(Points3D.convertToCloudPoints(SegmentAux.getSegmentEnds(segments.get(0)))));
                }
            } else {

                // Adds one point per segment, the center of its bounding box; segments whose
                // bounds are not valid add no point. Segments are taken in list order, so the
                // caller's order sets the direction of the line.
                for (int i_s = 0; i_s < segments.size(); i_s++) {
                    SpatialBounds sbCentroid = SpatialBounds.fromCoordinateList(Points3D.convertToCoordinates(segments.get(i_s)).toArray(new Coord3dDouble[segments.get(i_s).size()-1]));
                    if (sbCentroid.isValid()) {
                        centerSegments.add(sbCentroid.getCenter3D());
                    }
                }
                pointsFeature.addAll(Points3D.convertToCloudPoints(centerSegments));

                //Check extremes
                //First
                List<CloudPoint> firstSegment = segments.get(0);
                // Both first centers are projected on a line fitted to the first segment. When the
                // second projects beyond the first (say 0.2 then 0.8), the centers run toward
                // larger values, so end index 0 is put in front; otherwise index 1. A one-point
                // segment gets no fitted line and adds no end.
                if (firstSegment.size() > 1) {
                    OLine3D lineFirstSegment = LineFinder.getLine(Utils.getOpoints(firstSegment));
                    if (lineFirstSegment != null) {
                        CloudPoint[] minMaxLine = Utils.getMinMaxLine(firstSegment, lineFirstSegment);
                        double lineProjectionToCloudPoint1 = lineFirstSegment.getProjection(OPoint3D.fromCoordinate(pointsFeature.get(0).getCoordinate(), true));
                        double lineProjectionToCloudPoint2 = lineFirstSegment.getProjection((OPoint3D.fromCoordinate(pointsFeature.get(1).getCoordinate(), true)));
                        //More close to the min value
                        if(lineProjectionToCloudPoint2 > lineProjectionToCloudPoint1){
                            pointsFeature.add(0, minMaxLine[0]);
                        }else {
                            pointsFeature.add(0, minMaxLine[1]);
                        }
                    }
                }
                //Last
                List<CloudPoint> lastSegment = segments.get(segments.size()-1);
                // Because the first end was inserted at index 0, the last two entries are still
                // the last two centers. If the last center projects beyond the one before it, the
                // line runs toward the max end, so index 1 is appended; otherwise index 0.
                if (lastSegment.size() > 1) {
                    OLine3D lineLastSegment = LineFinder.getLine(Utils.getOpoints(lastSegment));
                    if (lineLastSegment != null) {
                        CloudPoint[] minMaxLine = Utils.getMinMaxLine(lastSegment, lineLastSegment);
                        double lineProjectionToCloudPoint1 = lineLastSegment.getProjection(OPoint3D.fromCoordinate(pointsFeature.get(pointsFeature.size()-2).getCoordinate(), true));
                        double lineProjectionToCloudPoint2 = lineLastSegment.getProjection((OPoint3D.fromCoordinate(pointsFeature.get(pointsFeature.size()-1).getCoordinate(), true)));
                        //More close to the max value
                        if(lineProjectionToCloudPoint2 > lineProjectionToCloudPoint1){
                            pointsFeature.add(minMaxLine[1]);
                        }else {
                            pointsFeature.add(minMaxLine[0]);
                        }
                    }
                }
            }
        } else if (lineType.equals(RoadMark.LINE_TYPE_DASHED)) {
            // Works on a copy of the list, so the removals below leave the shared segment list
            // intact.
            List<List<CloudPoint>> segmentsTmp = new ArrayList<>();
            segmentsTmp.addAll(this.segments);

            Coord3dDouble lastPoint = null;
            // Dashed marks become end pairs, one pair per fitted segment, each oriented to follow
            // on from the end written last, which lastPoint holds.
            while (segmentsTmp.size() > 0) {
                // A single-point segment is removed here and jumps past the removal at the bottom
                // of the loop through continue. When origin points are left out it also does not
                // become lastPoint.
                if (segmentsTmp.get(0).size() == 1) {
                    CloudPoint singlePoint = segmentsTmp.get(0).get(0);
                    segmentsTmp.remove(0);
                    if (!getDashedOriginPoint){
                        pointsFeature.add(singlePoint);
                        lastPoint = singlePoint.getCoordinate();
                    }
                    continue;
                } else {
                    // A segment whose line cannot be fitted adds nothing and leaves lastPoint
                    // unchanged. If nothing has been written yet, the next segment is therefore
                    // oriented as if it were the first.
                    OLine3D lineSegment = LineFinder.getLine(Utils.getOpoints(segmentsTmp.get(0)));
                    if (lineSegment != null) {
                        CloudPoint[] minMaxLine = Utils.getMinMaxLine(segmentsTmp.get(0), lineSegment);

                        if (lastPoint == null) {
                            //Evaluate the second segment and check if is close to the min or max value
                            if (segmentsTmp.size() > 1) {
                                double distanceMinValueToSecondSeg = Points2D.distance(minMaxLine[0].getCoordinate(), segmentsTmp.get(1));
                                double distanceMaxValueToSecondSeg = Points2D.distance(minMaxLine[1].getCoordinate(), segmentsTmp.get(1));
                                if (distanceMinValueToSecondSeg > distanceMaxValueToSecondSeg) {
                                    pointsFeature.add(minMaxLine[0]);
                                    pointsFeature.add(minMaxLine[1]);
                                    lastPoint = minMaxLine[1].getCoordinate();
                                } else {
                                    pointsFeature.add(minMaxLine[1]);
                                    pointsFeature.add(minMaxLine[0]);
                                    lastPoint = minMaxLine[0].getCoordinate();
                                }
                            } else {
                                // A dashed mark with a single segment writes min then max and
                                // keeps no lastPoint, since nothing follows it.
                                pointsFeature.add(minMaxLine[0]);
                                pointsFeature.add(minMaxLine[1]);
                            }
                        } else {
                            //Check if the min or max value of the line is closer to de last added point.
                            double distanceMinValueToLastValue = Points2D.distance(minMaxLine[0].getCoordinate(), lastPoint);
                            double distanceMaxValueToLastValue = Points2D.distance(minMaxLine[1].getCoordinate(), lastPoint);
                            // Example: lastPoint (10,0) with ends (12,0) and (15,0) gives
                            // distances 2 and 5, so (12,0) then (15,0) is written and lastPoint
                            // becomes (15,0). Equal distances take the else branch and write the
                            // max end first.
                            if (distanceMinValueToLastValue < distanceMaxValueToLastValue) {
                                pointsFeature.add(minMaxLine[0]);
                                pointsFeature.add(minMaxLine[1]);
                                lastPoint = minMaxLine[1].getCoordinate();
                            } else {
                                pointsFeature.add(minMaxLine[1]);
                                pointsFeature.add(minMaxLine[0]);
                                lastPoint = minMaxLine[0].getCoordinate();
                            }
                        }

                    }
                }
                //remove the segment
                segmentsTmp.remove(0);
            }
        }
        //Add 3D points.
        pointsLine = new ArrayList<>();
        for (CloudPoint pointFeature : pointsFeature) {
            pointsLine.add(pointFeature.getCoordinate());
        }
    }

    /**
     * Return Number of segments in the road mark.
     * @return An integer with the number of segments.
     */
    protected int getNumSegments() {
        return (this.segments == null) ? 0 : this.segments.size();
    }

    /**
     * If is dashed, return the center segments.
     * @param returnDashedSegments True to return them.
     */
    protected void setReturnDashedSegments(boolean returnDashedSegments){
        // Read only by getFeatures, and only for dashed marks; solid marks always come out as
        // whole lines.
        this.returnDashedSegments = returnDashedSegments;
    }

    /**
     * Set the road marks feature ID.
     * @param featureID Integer with the ID.
     */
    protected void setFeatureID(int featureID){
        // Base of the ids handed out by getFeatures. It adds offsets of up to 2 for whole lines,
        // and up to three ids per dash when dashes are returned separately.
        this.featureID = featureID;
    }

    /**
     * Get the road marks feature ID.
     * @return Integer with the ID.
     */
    protected int getFeatureID(){
        return this.featureID;
    }

    /**
     * Builds the legend values (type, position and parent SOID) of a line.
     * @param detectorType Type of detector.
     * @param positionID Position of the line (left, center or right).
     * @return The legend values.
     */
    protected Object[] getModelLegend(String detectorType, String positionID) {
        // For model-type detectors the three values become one feature legend built from their
        // field descriptors. Otherwise they are returned raw in the order type, position, parent
        // SOID, the order of getAttributeDefinitionList. The parent SOID is turned into a string
        // only in the first form.
        Object[] legend;
        if (DetectionFeature.modelTypeDetector(detectorType)) {
            List attributeFDs = new ArrayList<>();
            List<String> values = new ArrayList<>();
            //Type of road mark
            attributeFDs.add(DetectionAttributes.getFD(FeatureAttributes.TYPE));
            values.add(this.lineType);
            //Position of road mark
            attributeFDs.add(DetectionAttributes.getFD(FeatureAttributes.POSITION));
            values.add(positionID);
            attributeFDs.add(DetectionAttributes.getFD(FeatureAttributes.PARENT_SOID));
            values.add("" + DetectionFeature.LEGEND_PARENT_SOID);
            legend = new Object[]{DetectionFeature.createFeatureLegend(attributeFDs, values)};
        } else {
            legend = new Object[]{this.lineType, positionID, DetectionFeature.LEGEND_PARENT_SOID};
        }
        return legend;
    }

    /**
     * Creates the detected features of the left, center and right lines.
     * Dashed marks may be returned segment by segment.
     */
    protected DetectedFeature[] getFeatures(boolean printLeftLines, boolean printCenterLines, boolean printRightLines, String pcCRS, String renderCRS, String detector_type) {
        List<DetectedFeature> detectedFeatures = new ArrayList<>();

        // A new model is built on each call, and every feature of this call shares its definition
        // and its attribute set 0.
        Model model = getModel(detector_type);

        //Center Points
        Coord3dDouble[] cLoc = null;
        if (pointsLineCenter != null) {
            cLoc = pointsLineCenter.toArray(new Coord3dDouble[pointsLineCenter.size()]);
        }
        //Left Points
        Coord3dDouble[] lLoc = null;
        if (pointsLineLeft != null) {
            lLoc = pointsLineLeft.toArray(new Coord3dDouble[pointsLineLeft.size()]);
        }
        //Right Points
        Coord3dDouble[] rLoc = null;
        if (pointsLineRight != null) {
            rLoc = pointsLineRight.toArray(new Coord3dDouble[pointsLineRight.size()]);
        }

        // Dash mode pairs points by index: entries i and i+1 form one open two-point line. The
        // count comes from the first list present, center before left before right, and all the
        // lists present are read at the same indices.
        if (this.lineType.equals(RoadMark.LINE_TYPE_DASHED) && this.returnDashedSegments) {
            int nSegments = 0;
            if (cLoc != null) {
                nSegments = cLoc.length;
            } else if (lLoc != null) {
                nSegments = lLoc.length;
            } else if (rLoc != null) {
                nSegments = rLoc.length;
            }
            int sgID = 0;
            // The loop stops before the last index, so an odd count drops the final point: 5
            // points give dashes from indices 0-1 and 2-3. sgID numbers the dashes from 1 and is
            // stored as group_id, so the pieces of one dash can be matched.
            for (int i_s = 0; i_s < nSegments - 1; i_s = i_s + 2) {
                sgID++;
                // incrementID counts the sides already written for this dash, so ids stay
                // consecutive when a side is not printed.
                int incrementID = 0;

                //left
                if (lLoc != null && printLeftLines) {
                    SpatialLine lineObjectSegment = new SpatialLine(SPath.fromPart(SPart.fromCoordinates(new Coord3dDouble[]{lLoc[i_s], lLoc[i_s +1]}, false))).transformCRS(pcCRS, renderCRS);
                    Map<String, Object> metadata = new TreeMap<>();
                    metadata.put("detector.left_line", true);
                    metadata.put("detector.group_id", sgID);

                    AttributeSet attributeSet = AttributeSet.create(model.getDefinition().getAttributeSet(0),
                            0L, getModelLegend(detector_type, RoadMark.LINE_TYPE_LEFT), true);
                    // The id is featureID plus three for each earlier dash, plus one for each
                    // side already written for this dash.
                    SpatialInformationObject object = SpatialInformationObject.create(this.featureID + i_s + i_s / 2, lineObjectSegment, attributeSet);
                    detectedFeatures.add(new DetectedFeature(model.getDefinition(), renderCRS, object, metadata, 100.0));
                    incrementID++;
                }
                //center
                if (cLoc != null && printCenterLines) {
                    SpatialLine lineObjectSegment = new SpatialLine(SPath.fromPart(SPart.fromCoordinates(new Coord3dDouble[]{cLoc[i_s], cLoc[i_s +1]}, false))).transformCRS(pcCRS, renderCRS);
                    Map<String, Object> metadata = new TreeMap<>();
                    metadata.put("detector.center_line", true);
                    metadata.put("detector.group_id", sgID);

                    AttributeSet attributeSet = AttributeSet.create(model.getDefinition().getAttributeSet(0),
                            0L, getModelLegend(detector_type, RoadMark.LINE_TYPE_CENTER), true);
                    SpatialInformationObject object = SpatialInformationObject.create(this.featureID + i_s + i_s / 2 + incrementID, lineObjectSegment, attributeSet);
                    detectedFeatures.add(new DetectedFeature(model.getDefinition(), renderCRS, object, metadata, 100.0));
                    incrementID++;
                }
                //right
                if (rLoc != null && printRightLines) {
                    SpatialLine lineObjectSegment = new SpatialLine(SPath.fromPart(SPart.fromCoordinates(new Coord3dDouble[]{rLoc[i_s], rLoc[i_s +1]}, false))).transformCRS(pcCRS, renderCRS);
                    Map<String, Object> metadata = new TreeMap<>();
                    metadata.put("detector.right_line", true);
                    metadata.put("detector.group_id", sgID);

                    AttributeSet attributeSet = AttributeSet.create(model.getDefinition().getAttributeSet(0),
                            0L, getModelLegend(detector_type, RoadMark.LINE_TYPE_RIGHT), true);
                    SpatialInformationObject object = SpatialInformationObject.create(this.featureID + i_s + i_s / 2 + incrementID, lineObjectSegment, attributeSet);
                    detectedFeatures.add(new DetectedFeature(model.getDefinition(), renderCRS, object, metadata, 100.0));
                }


            }
        } else {
            // Whole-line mode writes one feature per printed side, in left, center, right order.
            // Ids run featureID, featureID+1, featureID+2 with no gaps for sides that are skipped,
            // and closed decides whether each path closes.
            int incrementID = 0;
            //left
            if (lLoc != null && printLeftLines) {
                SpatialLine lineObject = new SpatialLine(SPath.fromPart(SPart.fromCoordinates(lLoc, closed))).transformCRS(pcCRS, renderCRS);
                Map<String, Object> metadata = new TreeMap<>();
                metadata.put("detector.left_line", true);

                AttributeSet attributeSet = AttributeSet.create(model.getDefinition().getAttributeSet(0),
                        0L, getModelLegend(detector_type, RoadMark.LINE_TYPE_LEFT), true);
                SpatialInformationObject object = SpatialInformationObject.create(this.featureID, lineObject, attributeSet);
                detectedFeatures.add(new DetectedFeature(model.getDefinition(), renderCRS, object, metadata, 100.0));
                incrementID++;
            }
            //Center
            if (cLoc != null && printCenterLines) {
                SpatialLine lineObject = new SpatialLine(SPath.fromPart(SPart.fromCoordinates(cLoc, closed))).transformCRS(pcCRS, renderCRS);
                Map<String, Object> metadata = new TreeMap<>();
                metadata.put("detector.center_line", true);

                AttributeSet attributeSet = AttributeSet.create(model.getDefinition().getAttributeSet(0),
                        0L, getModelLegend(detector_type, RoadMark.LINE_TYPE_CENTER), true);
                SpatialInformationObject object = SpatialInformationObject.create(this.featureID + incrementID, lineObject, attributeSet);
                detectedFeatures.add(new DetectedFeature(model.getDefinition(), renderCRS, object, metadata, 100.0));
                incrementID++;
            }
            //Right
            if (rLoc != null && printRightLines) {
                SpatialLine lineObject = new SpatialLine(SPath.fromPart(SPart.fromCoordinates(rLoc, closed))).transformCRS(pcCRS, renderCRS);
                Map<String, Object> metadata = new TreeMap<>();
                metadata.put("detector.right_line", true);

                AttributeSet attributeSet = AttributeSet.create(model.getDefinition().getAttributeSet(0),
                        0L, getModelLegend(detector_type, RoadMark.LINE_TYPE_RIGHT), true);
                SpatialInformationObject object = SpatialInformationObject.create(this.featureID + incrementID, lineObject, attributeSet);
                detectedFeatures.add(new DetectedFeature(model.getDefinition(), renderCRS, object, metadata, 100.0));
            }
        }

        return detectedFeatures.toArray(new DetectedFeature[detectedFeatures.size()]);
    }

    /**
     * Creates a default model to save the data.
     * @param detectorType Type of detector.
     * @return The model.
     */
    protected static Model getModel(String detectorType) {
        // Model-type detectors use the shared detection attribute set. Other detectors get a set
        // named Attributes built from the three definitions of getAttributeDefinitionList, which
        // lines up with the raw legend array of getModelLegend.
        AttributeSetDefinition detectionASD;
        if (DetectionFeature.modelTypeDetector(detectorType)) {
            //Load the default model.
            detectionASD = DetectionAttributes.getAttributeSetDefinition();
        } else {
            //Load our new model
            detectionASD = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");
            for (AttributeDefinition attributeDefinition : RoadMark.getAttributeDefinitionList()) {
                detectionASD.add(attributeDefinition);
            }
        }

        // The model is three-dimensional and holds this one attribute set, which getFeatures reads
        // back as attribute set 0.
        ModelDefinition modelDefinition = ModelDefinition.create(1L,
                "Model", CoordinateModel.CM_3D,
                5, 1,
                new AttributeSetDefinition[]{detectionASD});

        return Model.create(modelDefinition);

    }

    /**
     * Creates the default attribute definition list.
     * @return The list of attribute definitions.
     */
    public static AttributeDefinition[] getAttributeDefinitionList() {
        // Order is type, position, parent SOID, the same order as the values in getModelLegend.
        return new AttributeDefinition[]{
            FeatureAttributes.TYPE_ATTRIBUTE,
            FeatureAttributes.POSITION_ATTRIBUTE,
            FeatureAttributes.PARENT_SOID_ATTRIBUTE};
    }

    /**
     * Calculates the center, left and right limit points of the road mark
     * from the intensity of the cloud points around each line point.
     */
    protected void getPointOptions(RoadMarkDetector roadMarkDetector) {
        // Reads its settings from the detector params and walks pointsLine as built by
        // convertPointsLine, so that method has to run first. Results go to the shared left,
        // center and right lists, which smoothLine and getFeatures read later.
        boolean _printLeft = roadMarkDetector.params._printLeft;
        boolean _printCenter = roadMarkDetector.params._printCenter;
        boolean _printRight = roadMarkDetector.params._printRight;
        double _maxWidthMark = roadMarkDetector.params._maxWidthMark;
        double _pixelSize = roadMarkDetector.params._pixelSize;
        Integer[] classificationInclude = roadMarkDetector.params.classificationInclude;
        Integer[] classificationExclude = roadMarkDetector.params.classificationExclude;

        double _miniSegmentLength = roadMarkDetector.params._miniSegmentLength;
        double _miniSegmentGroundMargin = roadMarkDetector.params._miniSegmentGroundMargin;
        boolean _useFixedMarkWidth = roadMarkDetector.params._useFixedMarkWidth;
        double _fixedMarkWidth = roadMarkDetector.params._fixedMarkWidth;
        boolean _calculateMarkWidth = roadMarkDetector.params._calculateMarkWidth;
        int _nSegments = roadMarkDetector.params._nSegments;
        double _percentageToDefineMarkIntensity = roadMarkDetector.params._percentageToDefineMarkIntensity;

        // When only the center is requested, the center line is a plain copy of pointsLine and
        // nothing is measured.
        if (_printCenter) {
            pointsLineCenter = new ArrayList<>();
            pointsLineCenter.addAll(this.pointsLine);
        }

        if (!_printLeft && !_printRight) {
            return;
        }

        if (_printLeft) {
            pointsLineLeft = new ArrayList<>();
        }

        if (_printRight) {
            pointsLineRight = new ArrayList<>();
        }

        // When a side is requested, the center copy is thrown away and the center is rebuilt from
        // the midpoints of the measured limits.
        pointsLineCenter = new ArrayList<>();
        // A fixed width takes precedence over the estimate. If neither is enabled, or the estimate
        // is 0, the method returns with the side and center lists created but empty.
        double markwidth = 0;
        if (_useFixedMarkWidth) {
            markwidth = _fixedMarkWidth;
        } else if (_calculateMarkWidth) {
            markwidth = estimateMarkWidth(_nSegments, _percentageToDefineMarkIntensity, roadMarkDetector);
        }
        if (markwidth == 0) {
            return;
        }

        // Stops early when the detector reports cancellation, which leaves the lists partly
        // filled.
        for (int i_p = 0; i_p < pointsLine.size() && !roadMarkDetector.monitorCancel(); i_p++) {
            //Get line
            Coord3dDouble pointNear = pointsLine.get(i_p);

            OLine3D segmentLine = null;
            double[] segmentInterval = null;
            try {
                // The code treats parameter 0 of segmentLine as its first coordinate and 1 as its
                // second, and dLine is _miniSegmentLength in those units. The first point samples
                // forward from itself, inner points a window centered on themselves, and the last
                // point the stretch that ends at it.
                if (i_p < pointsLine.size() - 1) {
                    segmentLine = OLine3D.fromCoordinates(pointsLine.get(i_p), pointsLine.get(i_p + 1));
                    double dLine = LineUtils.convertToLineDistance(segmentLine, _miniSegmentLength);
                    if (i_p == 0) {
                        segmentInterval = new double[]{0, dLine};
                    } else {
                        segmentInterval = new double[]{0 - 0.5 * dLine, 0 + 0.5 * dLine};
                    }
                } else if (i_p == pointsLine.size() - 1) {
                    segmentLine = OLine3D.fromCoordinates(pointsLine.get(i_p - 1), pointsLine.get(i_p));
                    double dLine = LineUtils.convertToLineDistance(segmentLine, _miniSegmentLength);
                    segmentInterval = new double[]{1 - dLine};
                    segmentInterval = new double[]{segmentInterval[0], 1};
                }
            } catch (Exception ex) {
            }

            // segmentLine stays null when building it throws, for example on get(-1) for a
            // one-point line. Such a point adds nothing to any list, so the side lists can be
            // shorter than pointsLine.
            if(segmentLine != null) {
                //Bounding box
                SpatialBounds sb = new SpatialBounds();

                // The query box spans the sampled stretch widened by twice the maximum mark width,
                // plus a vertical extent of the ground margin above and below its center.
                sb.addPoint(segmentLine.getPoint(segmentInterval[0]));
                sb.addPoint(segmentLine.getPoint(segmentInterval[1]));
                sb.extendMargin(_maxWidthMark * 2, false);
                Coord3dDouble center = sb.getCenter3D();
                sb.addPoint(new OPoint3D(center.getX(), center.getY(), center.getZ() + _miniSegmentGroundMargin, true));
                sb.addPoint(new OPoint3D(center.getX(), center.getY(), center.getZ() - _miniSegmentGroundMargin, true));

                //Get points around the line
                List<CloudPoint> cloudPoints = PointCloudUtils.getCloudPointsBounds3D(roadMarkDetector.pointCloud,
                        roadMarkDetector.POINTCLOUD_CRS, roadMarkDetector.DETECTOR_CRS,
                        sb, _pixelSize, classificationInclude, classificationExclude);

                // Cloud points farther than twice the working width from the segment line, or
                // outside the sampled interval along it, are dropped. What remains is a strip
                // around this stretch.
                List<CloudPoint> roadMarkPoints = new ArrayList<>();
                for (CloudPoint cloudPoint : cloudPoints) {
                    //Discard points farther from the line than twice the mark width
                    double distancePointToLine = segmentLine.getDistance(cloudPoint.getOPoint3D());
                    if (distancePointToLine > markwidth * 2) {
                        continue;
                    }

                    //Discar points a long the line
                    double projectionPointToLine = segmentLine.getProjection(cloudPoint.getOPoint3D());
                    if (projectionPointToLine < segmentInterval[0]) {
                        continue;
                    }
                    if (projectionPointToLine > segmentInterval[1]) {
                        continue;
                    }

                    roadMarkPoints.add(cloudPoint);
                }
                //Get center of the road marks along this segment
                OLine2D cutSegment = LineUtils.to2D(segmentLine);
                //Line perpendicular to the line
                OLine2D crossLine = LineUtils.getPerpendicular(cutSegment, OPoint2D.fromCoordinate(pointNear, true));
                // The search window is one mark width wide in crossLine units and starts centered
                // where crossLine passes through pointNear. baseLength is a step of 0.01 in those
                // units.
                double lineWidth = LineUtils.convertToLineDistance(crossLine, markwidth);
                double[] centerRoadMarkLine = new double[]{-0.5 * lineWidth, 0.5 * lineWidth};
                double[] maxRoadMarkLine = centerRoadMarkLine;
                double maxDifferencePoints = Utils.calculateDifferenceIntensity(crossLine, maxRoadMarkLine, roadMarkPoints);
                double baseLength = LineUtils.convertToLineDistance(crossLine, 0.01);

                //Explore from the center to left
                for (double d_i = baseLength; d_i <= lineWidth; d_i = d_i + baseLength) {
                    double[] maxRoadMarkLineTmp = new double[]{centerRoadMarkLine[0] + d_i, centerRoadMarkLine[1] + d_i};
                    double valuetmp = Utils.calculateDifferenceIntensity(crossLine, maxRoadMarkLineTmp, roadMarkPoints);

                    //Accept new position
                    if (valuetmp > maxDifferencePoints) {
                        maxDifferencePoints = valuetmp;
                        maxRoadMarkLine = maxRoadMarkLineTmp;
                    } else {
                        break;
                    }
                }

                //Explore from center to right
                for (double d_i = baseLength; d_i <= lineWidth; d_i = d_i + baseLength) {
                    double[] maxRoadMarkLineTmp = new double[]{centerRoadMarkLine[0] - d_i, centerRoadMarkLine[1] - d_i};
                    double valuetmp = Utils.calculateDifferenceIntensity(crossLine, maxRoadMarkLineTmp, roadMarkPoints);

                    //Accept new position
                    if (valuetmp > maxDifferencePoints) {
                        maxDifferencePoints = valuetmp;
                        maxRoadMarkLine = maxRoadMarkLineTmp;
                    } else {
                        break;
                    }
                }

                //Get the defined road limits
                OPoint3D pLimitLine1 = crossLine.getPoint(maxRoadMarkLine[0]).to3D(pointNear.getZ());
                OPoint3D pLimitLine2 = crossLine.getPoint(maxRoadMarkLine[1]).to3D(pointNear.getZ());

                if (_printLeft) {
                    pointsLineLeft.add(pLimitLine1.getCoordinate());
                }
                if (_printRight) {
                    pointsLineRight.add(pLimitLine2.getCoordinate());
                }

                //Calculate center of the road mark
                double x = 0.5 * (pLimitLine1.getX() + pLimitLine2.getX());
                double y = 0.5 * (pLimitLine1.getY() + pLimitLine2.getY());
                Coord3dDouble pLimit3D = new Coord3dDouble(x, y, pointNear.getZ());

                pointsLineCenter.add(pLimit3D);
            }
        }
    }

    /**
     * Resamples and smooths the center, left and right lines. Dashed lines are not changed.
     *
     * @param lineDistance Distance between generated points, 0 to skip.
     * @param _pixelSize Point distance used for smoothing when no line distance is given.
     * @param _snapMargin Smoothing margin, 0 to skip.
     * @param _keepElementsAroundLine Not used.
     */
    protected void smoothLine(double lineDistance, double _pixelSize, double _snapMargin, boolean _keepElementsAroundLine) {
        // Dashed marks are left unchanged, which keeps the index pairs that getFeatures reads as
        // dash ends.
        if(Strings.equals(this.lineType, RoadMark.LINE_TYPE_DASHED)){
            return;
        }
        if (pointsLineCenter != null && !pointsLineCenter.isEmpty()) {
            // Resampling replaces the list with points lineDistance apart. Smoothing then uses
            // that spacing, or _pixelSize when no resampling was done. The left and right lists
            // below follow the same steps, each only when present and non-empty.
            if (lineDistance != 0) {
                Message.print("DetectorRoadMarks", "Creating line points with distance " + lineDistance + " m.");
                this.pointsLineCenter = LineUtils.generatePointsLine(this.pointsLineCenter, lineDistance);
            }
            if (_snapMargin != 0) {
                Message.print("DetectorRoadMarks", "Smoothing line with margin " + _snapMargin + " m.");
                if (lineDistance != 0) {
                    this.pointsLineCenter = LineUtils.linearSmoothing(this.pointsLineCenter, lineDistance, _snapMargin);
                } else {
                    this.pointsLineCenter = LineUtils.linearSmoothing(this.pointsLineCenter, _pixelSize, _snapMargin);
                }
            }
        }
        if (pointsLineLeft != null && !pointsLineLeft.isEmpty()) {
            if (lineDistance != 0) {
                Message.print("DetectorRoadMarks", "Creating line points with distance " + lineDistance + " m.");
                this.pointsLineLeft = LineUtils.generatePointsLine(this.pointsLineLeft, lineDistance);
            }
            if (_snapMargin != 0) {
                Message.print("DetectorRoadMarks", "Smoothing line with margin " + _snapMargin + " m.");
                if (lineDistance != 0) {
                    this.pointsLineLeft = LineUtils.linearSmoothing(this.pointsLineLeft, lineDistance, _snapMargin);
                } else {
                    this.pointsLineLeft = LineUtils.linearSmoothing(this.pointsLineLeft, _pixelSize, _snapMargin);
                }
            }
        }

        if (pointsLineRight != null && !pointsLineRight.isEmpty()) {
            if (lineDistance != 0) {
                Message.print("DetectorRoadMarks", "Creating line points with distance " + lineDistance + " m.");
                this.pointsLineRight = LineUtils.generatePointsLine(this.pointsLineRight, lineDistance);
            }
            if (_snapMargin != 0) {
                Message.print("DetectorRoadMarks", "Smoothing line with margin " + _snapMargin + " m.");
                if (lineDistance != 0) {
                    this.pointsLineRight = LineUtils.linearSmoothing(this.pointsLineRight, lineDistance, _snapMargin);
                } else {
                    this.pointsLineRight = LineUtils.linearSmoothing(this.pointsLineRight, _pixelSize, _snapMargin);
                }
            }
        }
    }

    /**
     * Estimates the width of the mark.
     * @param _nSegments Number of line points to evaluate.
     * @param _percentageToDefineMarkIntensity Fraction of the brightest points used for the intensity threshold.
     * @param roadMarkDetector Detector with the parameters and the point cloud.
     * @return The average mark width.
     */
    private double estimateMarkWidth(int _nSegments, double _percentageToDefineMarkIntensity, RoadMarkDetector roadMarkDetector) {
        // Samples the first _nSegments points of pointsLine the same way as getPointOptions. Here
        // points within _maxWidthMark of the line are kept, and the method measures how widely the
        // bright ones spread across it.
        double _maxWidthMark = roadMarkDetector.params._maxWidthMark;
        double _miniSegmentLength = roadMarkDetector.params._miniSegmentLength;
        double _miniSegmentGroundMargin = roadMarkDetector.params._miniSegmentGroundMargin;
        double _pixelSize = roadMarkDetector.params._pixelSize;
        Integer[] classificationInclude = roadMarkDetector.params.classificationInclude;
        Integer[] classificationExclude = roadMarkDetector.params.classificationExclude;

        List<Double> _markWidths = new ArrayList<>();
        for (int i_p = 0; i_p < _nSegments; i_p++) {
            if (roadMarkDetector.monitorStopOrCancel()) {
                break;
            }
            //Get line and point near.
            if (i_p >= pointsLine.size()) {
                break;
            }
            Coord3dDouble pointNear = pointsLine.get(i_p);

            OLine3D segmentLine = null;
            double[] segmentInterval = null;
            try {
                if (i_p < pointsLine.size() - 1) {
                    segmentLine = OLine3D.fromCoordinates(pointsLine.get(i_p), pointsLine.get(i_p + 1));
                    double dLine = LineUtils.convertToLineDistance(segmentLine, _miniSegmentLength);
                    if (i_p == 0) {
                        segmentInterval = new double[]{0, dLine};
                    } else {
                        segmentInterval = new double[]{0 - 0.5 * dLine, 0 + 0.5 * dLine};
                    }
                } else if (i_p == pointsLine.size() - 1) {
                    segmentLine = OLine3D.fromCoordinates(pointsLine.get(i_p - 1), pointsLine.get(i_p));
                    double dLine = LineUtils.convertToLineDistance(segmentLine, _miniSegmentLength);
                    segmentInterval = new double[]{1 - dLine};
                    segmentInterval = new double[]{segmentInterval[0], 1};
                }
            } catch (Exception ex) {
            }

            if(segmentLine != null) {
                //Bounding box
                SpatialBounds sb = new SpatialBounds();
                sb.addPoint(segmentLine.getPoint(segmentInterval[0]));
                sb.addPoint(segmentLine.getPoint(segmentInterval[1]));
                sb.extendMargin(_maxWidthMark * 2, false);
                Coord3dDouble center = sb.getCenter3D();
                sb.addPoint(new OPoint3D(center.getX(), center.getY(), center.getZ() + _miniSegmentGroundMargin, true));
                sb.addPoint(new OPoint3D(center.getX(), center.getY(), center.getZ() - _miniSegmentGroundMargin, true));

                //Get points around the line
                List<CloudPoint> cloudPoints = PointCloudUtils.getCloudPointsBounds3D(roadMarkDetector.pointCloud,
                        roadMarkDetector.POINTCLOUD_CRS, roadMarkDetector.DETECTOR_CRS, sb, _pixelSize,
                        classificationInclude, classificationExclude);

                List<CloudPoint> roadMarkPoints = new ArrayList<>();
                for (CloudPoint cloudPoint : cloudPoints) {
                    //Discard points farther from the line than the maximum mark width
                    double distancePointToLine = segmentLine.getDistance(cloudPoint.getOPoint3D());
                    if (distancePointToLine > _maxWidthMark) {
                        continue;
                    }

                    //Discar points a long the line
                    double projectionPointToLine = segmentLine.getProjection(cloudPoint.getOPoint3D());
                    if (projectionPointToLine < segmentInterval[0]) {
                        continue;
                    }
                    if (projectionPointToLine > segmentInterval[1]) {
                        continue;
                    }

                    roadMarkPoints.add(cloudPoint);
                }

                //Line perpendicular to the line
                OLine2D crossLine = LineUtils.getPerpendicular(LineUtils.to2D(segmentLine), OPoint2D.fromCoordinate(pointNear, true));
                double lineWidth = LineUtils.convertToLineDistance(crossLine, _maxWidthMark);
                double[] maxRoadMarkLine = new double[]{-0.5 * lineWidth, 0.5 * lineWidth};

                //Get min road marks points percentage
                double median = getIntensityPercentile(roadMarkPoints, _percentageToDefineMarkIntensity);

                //Evaluate all points and get the minimun and maximun projection of the median
                double[] _maxRoadMarkLineTmp = null;
                // Only points at or above the threshold count, and their lowest and highest
                // crossLine values bound the mark. Example: bright points at -0.3, 0.1 and 0.2
                // give a span of 0.5, which convertFromLineDistance turns back into a width.
                for (CloudPoint cpSO : roadMarkPoints) {
                    //curr_point
                    CloudPoint cPointi = cpSO;

                    if (cPointi.getIntensity() < median) {
                        continue;
                    }

                    //Get projection of the points.
                    double projection = crossLine.getProjection(cPointi.getOPoint3D().to2D());
                    if (_maxRoadMarkLineTmp == null) {
                        _maxRoadMarkLineTmp = new double[]{projection, projection};
                    } else {
                        if (projection < _maxRoadMarkLineTmp[0]) {
                            _maxRoadMarkLineTmp[0] = projection;
                        } else if (projection > _maxRoadMarkLineTmp[1]) {
                            _maxRoadMarkLineTmp[1] = projection;
                        }
                    }
                }
                // A stretch with no bright points adds no width, so the average uses only the
                // stretches that were measured.
                if (_maxRoadMarkLineTmp == null) {
                    continue;
                }
                lineWidth = _maxRoadMarkLineTmp[1] - _maxRoadMarkLineTmp[0];
                double markWidth = LineUtils.convertFromLineDistance(crossLine, lineWidth);
                _markWidths.add(markWidth);
            }
        }
        return getAverageValue(_markWidths);
    }

    /**
     * Null entries are counted first to size the array, then skipped while copying, so only actual
     * widths reach Statistics.getAverage.
     */
    private static double getAverageValue(List<Double> _markWidths) {
        int nSNoValid = 0;
        for(Double dvalue : _markWidths) {
            if(dvalue == null) {
                nSNoValid++;
            }
        }
        double[] _markWidthArray = new double[_markWidths.size() - nSNoValid];
        int i_d = 0;
        for(Double dvalue : _markWidths) {
            if(dvalue != null) {
                _markWidthArray[i_d] = dvalue;
                i_d++;
            }
        }
        return Statistics.getAverage(_markWidthArray);
    }

    /**
     * Returns the median intensity of the brightest fraction of the points.
     * @param cloudPoints Points to evaluate.
     * @param _percentageToDefineMarkIntensity Fraction of the points kept, brightest first.
     * @return The median intensity of the kept points.
     */
    private static double getIntensityPercentile(List<CloudPoint> cloudPoints, double _percentageToDefineMarkIntensity) {
        //Estimate the percentil
        int maxPercentilItems = (int) (cloudPoints.size() * _percentageToDefineMarkIntensity);
        // Keeps only the top floor(size × fraction) intensities: 10 points with 0.3 give 3 slots.
        // The value -999 marks an empty slot.
        double[] percentileDataSort = new double[maxPercentilItems];
        Arrays.fill(percentileDataSort, -999);

        // Insertion into a descending array: each intensity passes slots holding equal or higher
        // values, then shifts the rest down one place, dropping the smallest. With 3 slots and
        // intensities 5, 9, 7, 2 the array becomes [5], then [9,5], then [9,7,5], and 2 finds no
        // slot.
        for (CloudPoint cloudPoint : cloudPoints) {
            for (int i_ds = 0; i_ds < percentileDataSort.length; i_ds++) {
                if (percentileDataSort[i_ds] == -999) {
                    percentileDataSort[i_ds] = cloudPoint.getIntensity();
                    break;
                } else if (percentileDataSort[i_ds] >= cloudPoint.getIntensity()) {
                    continue;
                }

                //Move other data
                for (int i_w = percentileDataSort.length - 1; i_w > i_ds; i_w--) {
                    percentileDataSort[i_w] = percentileDataSort[i_w - 1];
                }
                percentileDataSort[i_ds] = cloudPoint.getIntensity();
                break;
            }
        }

        //Clean the array
        int itemsToRemove = 0;
        // Empty slots are only ever left at the end, so copying the leading entries keeps every
        // filled one. Their median is the threshold; in the example above, the median of [9,7,5]
        // is 7.
        for (double value : percentileDataSort) {
            if (value == -999) {
                itemsToRemove++;
            }
        }
        double[] percentileData = new double[percentileDataSort.length - itemsToRemove];
        for (int i_p = 0; i_p < percentileData.length; i_p++) {
            percentileData[i_p] = percentileDataSort[i_p];
        }

        return Statistics.getMedian(percentileData);
    }

}
