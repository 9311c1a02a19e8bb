/*
 * Builds one rail centre line out of a chain of detected segments and turns it into a feature for
 * the detection output. Segments come in one at a time through add, which also records a raw
 * centre coordinate and a marker point for each. finalizeRail then rebuilds the coordinate list
 * from the segments' track points, resamples it and smooths it. After that, addEndCoordinates and
 * snapToStartCoordinates adjust the ends, and getFeature wraps the result in a 3D line.
 * getExtendStartCoordinates yields a two-point seed path from the rail's current end, for
 * continuing the detection.
 */
package com.torvibex.app.ext.feature_detection.rails;

import com.torvibex.app.ext.feature_detection.detection.DetectionFeature;
import com.torvibex.app.ext.feature_detection.math_tools.LineUtils;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.detection.DetectionAttributes;
import com.torvibex.detection.FeatureAttributes;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SingleRail implements DetectionFeature.I_DetectionFeature {

    /**
     * Accepted segments in detection order; the last entry is the current end of the rail used by
     * addEndCoordinates and getExtendStartCoordinates.
     */
    private List<SingleRailSegment> segments;
    /**
     * Before finalizeRail this holds the track's start point plus one raw centre per segment, so
     * it is one entry longer than segments. After finalizeRail it holds the resampled, smoothed
     * line.
     */
    private List<Coord3dDouble> coordinates;

    /**
     * One marker per added segment centre, reported only through getIntermediateResults.
     */
    private List<SpatialPoint> spatialPoints;

    private int featureID;

    public SingleRail(SingleRailSegment segment) {
        add(segment);
    }

    /**
     * The first call creates all three lists and seeds coordinates with the first segment's track
     * start point. Each call then appends the segment, its centre coordinate and a matching
     * marker.
     */
    protected void add(SingleRailSegment segment) {

        if(segments == null) {
            this.segments = new ArrayList<>();
            this.coordinates = new ArrayList<>();
            this.spatialPoints = new ArrayList<>();
            coordinates.add(segment.getTrack().getPoint0().getCoordinate());
        }
        segments.add(segment);
        coordinates.add(segment.getRailCenterCoord());
        this.spatialPoints.add(SpatialPoint.create(CoordinateModel.CM_3D, segment.getRailCenterCoord()));
    }

    /**
     * Drops only the segment; coordinates and markers keep their last entry.
     */
    protected void removeLast() {

        segments.remove(segments.size()-1);
    }

    protected void finalizeRail(double distance, double smoothMargin, String selection, RailDetector detector) {

        coordinates = new ArrayList<>();
        coordinates.add(segments.get(0).getTrackRepresentationPoint(0, selection));
        List<Coordinate> intermediateCoordList = new ArrayList<>();
        intermediateCoordList.add(segments.get(0).getRailCenterCoord());
        for(SingleRailSegment segment : segments) {
            if (segments.indexOf(segment)!=0) {
                coordinates.add(segment.getTrackRepresentationPoint(0.5, selection));
                intermediateCoordList.add(segment.getRailCenterCoord());
            }
        }
        coordinates.add(segments.get(segments.size()-1).getTrackRepresentationPoint(1, selection));

        // Null track points are dropped before resampling, so they do not reach the line
        // generator.
        Utils.removeNulls(coordinates);

        coordinates = LineUtils.linearSmoothing(Utils.generatePointsLine(coordinates, distance),distance,smoothMargin);

    }

    /**
     * Only the centre markers are contributed; the feature, info, line and area lists are left
     * unchanged.
     */
    @Override
    public void getIntermediateResults(ArrayList<DetectedFeature> features, ArrayList<SpatialInformationObject> spatialInfo, ArrayList<SpatialPoint> spatialPoints, ArrayList<SpatialLine> spatialLines, ArrayList<SpatialArea> spatialAreas) {

        if(this.spatialPoints != null) {
            spatialPoints.addAll(this.spatialPoints);
        }
    }

    @Override
    public void setFeatureID(int featureID) {
        this.featureID = featureID;
    }

    @Override
    public int getFeatureID() {
        return featureID;
    }

    /**
     * For the detector model type, the legend is built from (attribute, value) pairs. Otherwise
     * the two values line up by position with getAttributeDefinitionList, which getModel uses for
     * that case.
     */
    @Override
    public Object[] getModelLegend(String detectionModelType) {

        if(DetectionFeature.modelTypeDetector(detectionModelType)) {
            List details = new ArrayList<>();
            List params = new ArrayList<>();

            details.add(DetectionAttributes.getFD(FeatureAttributes.POSITION));
            params.add(Rail.LINE_POSITION_CENTER);

            details.add(DetectionAttributes.getFD(FeatureAttributes.PARENT_SOID));
            params.add(DetectionFeature.LEGEND_PARENT_SOID + "");

            return new Object[] {DetectionFeature.createFeatureLegend(details, params)};
        }
        else {
            return new Object[] {Rail.LINE_POSITION_CENTER,DetectionFeature.LEGEND_PARENT_SOID};
        }
    }

    @Override
    public Object[] getModelLegend(String detectionModelType, int featureElementID) {
        return null;
    }

    /**
     * Builds the output from the current coordinates, so it must be called after finalizeRail has
     * filled them. The line is built in the source CRS and transformed into the target CRS. The
     * attribute set takes the legend of the same model type as the model.
     */
    @Override
    public DetectedFeature getFeature(String sourceCRS, String targetCRS, String detectionModelType) {

        Model model = getModel(detectionModelType);
        AttributeSet attributeSet = AttributeSet.create(model.getDefinition().getAttributeSet(0), 0L, this.getModelLegend(detectionModelType), true);

        Map<String, Object> props = new TreeMap<>();
        props.put("detector.center_line", false);

        SpatialObject line = new SpatialLine(SPath.fromPart(SPart.fromCoordinates(coordinates.toArray(new Coord3dDouble[coordinates.size()]), false))).copy();
        SpatialInformationObject spatialInfo = SpatialInformationObject.create(featureID, line.transformCRS(sourceCRS, targetCRS), attributeSet);
        return new DetectedFeature(model.getDefinition(), targetCRS, spatialInfo, props, 100.0);
    }

    @Override
    public DetectedFeature[] getFeatures(String sourceCRS, String targetCRS, String detectionModelType) {
        return null;
    }

    /**
     * The detector model type uses the shared detection attribute set. Any other type gets a
     * default set filled from getAttributeDefinitionList.
     */
    protected static Model getModel(String detectionModelType) {

        AttributeSetDefinition attrSetDef;
        if(DetectionFeature.modelTypeDetector(detectionModelType)) {
            attrSetDef = DetectionAttributes.getAttributeSetDefinition();
        }
        else {
            attrSetDef = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");
            for(AttributeDefinition attr : getAttributeDefinitionList()) {
                attrSetDef.add(attr);
            }
        }

        return Model.create(ModelDefinition.create(1, "Model", CoordinateModel.CM_3D, 5, 1,
                new AttributeSetDefinition[] {attrSetDef}));

    }

    /**
     * Replaces the first line coordinate with the first seed coordinate, so the rail starts
     * exactly where detection was seeded. Requires a non-empty coordinate list.
     */
    protected void snapToStartCoordinates(Coord3dDouble[] initCoordinates, Coordinate snappedCenterCoordinate) {

        Coord3dDouble coord0 = initCoordinates[0];

        coordinates.remove(0);
        coordinates.add(0, coord0);

    }

    public static AttributeDefinition[] getAttributeDefinitionList() {
        return new AttributeDefinition[] {FeatureAttributes.TYPE_ATTRIBUTE, FeatureAttributes.PARENT_SOID_ATTRIBUTE};
    }

    /**
     * The end point comes from this rail's own last stored segment. Nothing is appended when that
     * segment has no end coordinate.
     */
    protected void addEndCoordinates(SingleRailSegment lastSegment, boolean isSegmentDetected) {

        SingleRailSegment lastSegmentElement = segments.get(segments.size()-1);
        Coord3dDouble lastDetectedExtrapolatedCoordinate  = lastSegmentElement.getRailEndCoord();
        if(lastDetectedExtrapolatedCoordinate == null) {
            return;
        }
        coordinates.add(lastDetectedExtrapolatedCoordinate);
    }

    /**
     * Trims up to lastSegmentIndex entries from the tail of both segments and coordinates, but
     * always keeps at least one segment. For example, five segments and an index of 3 leave two.
     * An index of 0 removes nothing.
     */
    protected void removeLast(int lastSegmentIndex) {

        if(segments == null || segments.size() <= 1) {
            return;
        }

        for(int i=0;i<lastSegmentIndex;i++) {
            if(segments.size()!=1) {
                segments.remove(segments.size() - 1);
                coordinates.remove(coordinates.size() - 1);
            }
            else{
                break;
            }
        }

    }

    /**
     * Projects the current last coordinate onto the last segment's direction line. The margin is
     * converted to a line distance and measured forward from that projection. The direction vector
     * between the two resulting line points gives the step. The returned pair [last coordinate,
     * last coordinate plus that step] is the kind of two-point path extendDetection expects.
     */
    protected Coord3dDouble[] getExtendStartCoordinates(double boundsMargin) {

        SingleRailSegment lastSegment = segments.get(segments.size()-1);
        OLine3D direction = lastSegment.getDirection();

        Coord3dDouble lastCoord = coordinates.get(coordinates.size()-1);

        double distance = direction.getProjection(OPoint3D.fromCoordinate(lastCoord, true));
        double endDistance = distance + LineUtils.convertToLineDistance(direction, boundsMargin);

        OPoint3D pointStart = direction.getPoint(distance);
        OPoint3D pointEnd = direction.getPoint(endDistance);
        OLine3D movingLine = new OLine3D(pointStart, pointEnd, true);
        OPoint3D movingPoint = movingLine.getDirection();

        // The step is added to the actual last coordinate, not to its projection, so the seed
        // starts on the smoothed line.
        Coord3dDouble nextLineCoord = new Coord3dDouble(lastCoord.getX()+movingPoint.getX(), lastCoord.getY()+movingPoint.getY(), lastCoord.getZ()+movingPoint.getZ());

        Coord3dDouble[] initialPath = new Coord3dDouble[]{lastCoord, nextLineCoord};
        return initialPath;
    }
}
