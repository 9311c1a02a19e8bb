/*
 * Builds one rail line from a chain of embedded rail segments and offers it as a detection
 * feature. add appends each segment along with its rail-center coordinate and a matching spatial
 * point. The coordinate list also starts with the first segment's track start, so it holds one
 * more entry than the segment list. removeLast trims segments from the end, and addEndCoordinates
 * or snapToStartCoordinates adjust the ends. finalizeRail replaces the coordinates with resampled,
 * smoothed representation points, and getFeature turns them into a 3D line with attributes from
 * getModel.
 */
package com.torvibex.app.ext.feature_detection.rails_embedded;

import com.torvibex.app.ext.feature_detection.detection.DetectionFeature;
import com.torvibex.app.ext.feature_detection.math_tools.LineUtils;
import com.torvibex.app.ext.feature_detection.rails.Rail;
import com.torvibex.app.ext.feature_detection.rails.Utils;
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
import java.util.TreeMap;

public class SingleRailEmbedded implements DetectionFeature.I_DetectionFeature{

    /**
     * Segments in chain order; the last one drives getExtendStartCoordinates.
     */
    private List<SingleRailSegmentEmbedded> segments;
    /**
     * Line vertices; before finalizeRail, index 0 is the first track's start point and each later
     * entry is one segment's rail center.
     */
    private List<Coord3dDouble> coordinates;
    /**
     * One point per segment, used only as intermediate output.
     */
    private List<SpatialPoint> points;
    private int featureId;

    public SingleRailEmbedded(SingleRailSegmentEmbedded firstSegment){
        add(firstSegment);
    }

    /**
     * The constructor calls this, so the lists always exist once an instance is built.
     */
    protected void add(SingleRailSegmentEmbedded segment){
        // Runs only for the first segment, which seeds the coordinate list with that segment's
        // track start point.
        if(segments==null) {
            segments = new ArrayList<SingleRailSegmentEmbedded>();
            coordinates = new ArrayList<Coord3dDouble>();
            points = new ArrayList<SpatialPoint>();
            coordinates.add(segment.getTrack().getPoint0().getCoordinate());
        }
        segments.add(segment);
        Coord3dDouble railCoord = segment.getRailCenterCoord();
        coordinates.add(railCoord);
        points.add(SpatialPoint.create(CoordinateModel.CM_3D,railCoord));
    }

    /**
     * Appends the end point of the segment's track; a null segment is ignored.
     */
    protected void addEndCoordinates(SingleRailSegmentEmbedded segment, boolean startPoint){
        if(segment==null) return;
        // A start-side end point is only added while the rail has a single segment.
        if(startPoint && segments.size()>1) return;
        coordinates.add(segment.getTrack().getPoint1().getCoordinate());
    }

    /**
     * Collects the representation points of the segments, resamples them along the line and smooths the result.
     */
    protected void finalizeRail(DetectorEmbeddedSingle detector, String mode){
        // Takes fraction 0.0 of the first segment, 0.5 of every later one, and 1.0 of the last;
        // with three segments this gives 0.0, 0.5, 0.5 and 1.0, so four points.
        List<Coord3dDouble> baseCoordinates = new ArrayList<Coord3dDouble>();
        baseCoordinates.add(segments.get(0).getTrackRepresentationPoint(0.0, mode));
        for(SingleRailSegmentEmbedded segment : segments) {
            // indexOf returns the first equal match, so this skips the first segment, whose start
            // was already taken at fraction 0.0.
            if(segments.indexOf(segment)==0) continue;
            baseCoordinates.add(segment.getTrackRepresentationPoint(0.5, mode));
        }
        baseCoordinates.add(segments.get(segments.size()-1).getTrackRepresentationPoint(1.0, mode));
        // Segments that give no representation point drop out here before resampling.
        Utils.removeNulls(baseCoordinates);
        coordinates = baseCoordinates;
        // Resamples the line at the _distPrintPoints spacing; smoothing then uses the same spacing
        // and _smoothMargin.
        baseCoordinates = UtilsEmbedded.generatePointsLine(baseCoordinates, detector.detector.params._distPrintPoints);
        coordinates = LineUtils.linearSmoothing(baseCoordinates, detector.detector.params._distPrintPoints, detector.detector.params._smoothMargin);
    }

    @Override
    public void getIntermediateResults(ArrayList<DetectedFeature> detected, ArrayList<SpatialInformationObject> auxiliaries, ArrayList<SpatialPoint> points, ArrayList<SpatialLine> lines, ArrayList<SpatialArea> areas) {
        // Only the per-segment rail-center points are reported; the other output lists are left
        // untouched.
        points.addAll(this.points);
    }

    @Override
    public void setFeatureID(int id) {
        this.featureId = id;
    }

    @Override
    public int getFeatureID() {
        return featureId;
    }

    @Override
    public Object[] getModelLegend(String mode) {
        // Detector modes wrap attribute definitions and legend values into one feature legend;
        // other modes return the two legend values directly.
        if (DetectionFeature.modelTypeDetector(mode)) {
            List attributeDefinitions = new ArrayList();
            List legendeds = new ArrayList();
            attributeDefinitions.add(DetectionAttributes.getFD(FeatureAttributes.POSITION));
            legendeds.add(Rail.LINE_POSITION_CENTER);
            attributeDefinitions.add(DetectionAttributes.getFD(FeatureAttributes.PARENT_SOID));
            legendeds.add("" + DetectionFeature.LEGEND_PARENT_SOID);
            return new Object[]{DetectionFeature.createFeatureLegend(attributeDefinitions, legendeds)};
        } else {
            return new Object[]{Rail.LINE_POSITION_CENTER,DetectionFeature.LEGEND_PARENT_SOID};
        }
    }

    @Override
    public Object[] getModelLegend(String mode, int hierarchyLevel) {
        return null; // No hierarchy. Single model.
    }

    @Override
    public DetectedFeature getFeature(String initCRS, String targetCRS, String featureModel) {
        Model model = getModel(featureModel);
        // Values come from getModelLegend, so their order must match the attribute set built by
        // getModel for the same mode.
        AttributeSet attributeSet = AttributeSet.create(model.getDefinition().getAttributeSet(0),0L,getModelLegend(featureModel),true);
        
	TreeMap<String,Object> properties = new TreeMap<String, Object>();
	// The feature is marked as not being a center line.
	boolean center = false;
	properties.put("detector.center_line", center);

        // The line is built from the current coordinate list in order, so finalizeRail or any
        // trimming must happen before this call.
        SpatialObject spatialFeature = new SpatialLine(SPath.fromPart(SPart.fromCoordinates(coordinates.toArray(new Coord3dDouble[coordinates.size()]),false))).copy();
        spatialFeature = spatialFeature.transformCRS(initCRS, targetCRS);
        SpatialInformationObject spatialInformationObject = SpatialInformationObject.create(featureId, spatialFeature, attributeSet);
	
        return new DetectedFeature(model.getDefinition(), targetCRS, spatialInformationObject, properties, 100.0);
    }

    @Override
    public DetectedFeature[] getFeatures(String initCRS, String targetCRS, String featureModel) {
        return null;
    }

    /**
     * Detector modes use the shared detection attribute set; any other mode builds a default set
     * holding the type and parent-id attributes.
     */
    protected static Model getModel(String mode) {
        AttributeSetDefinition attributeSetDefinition;
        if (DetectionFeature.modelTypeDetector(mode)) {
            attributeSetDefinition = DetectionAttributes.getAttributeSetDefinition();
        } else {
            attributeSetDefinition = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID,"Attributes");

            for(AttributeDefinition attributeDefinition : getAttributeDefinitionList()){
                attributeSetDefinition.add(attributeDefinition);
            }
        }
        return Model.create(ModelDefinition.create(1L,"Model",CoordinateModel.CM_3D,5,1,new AttributeSetDefinition[]{attributeSetDefinition}));
    }
    
    /**
     * Replaces the first coordinate with startCoordinates[0] and keeps the list length; it needs a
     * non-empty coordinate list and array.
     */
    protected void snapToStartCoordinates(Coord3dDouble[] startCoordinates, Coordinate startCoordinate) {
        Coord3dDouble snap = startCoordinates[0];
        coordinates.remove(0);
        coordinates.add(0, snap);
    }

    public static AttributeDefinition[] getAttributeDefinitionList(){
        return new AttributeDefinition[]{FeatureAttributes.TYPE_ATTRIBUTE,FeatureAttributes.PARENT_SOID_ATTRIBUTE};
    }

    /**
     * Drops up to times trailing segments with their last coordinate and point, but always keeps
     * one segment; with four segments and times 5, three are removed. The leading track-start
     * coordinate is never removed here.
     */
    protected void removeLast(int times) {
        if(segments==null || segments.size()<=1) {
            return;
        }
        for(int iter=0;iter<times;iter++) {
            if(segments.size()==1) {
                return;
            }
            segments.remove(segments.size()-1);
            coordinates.remove(coordinates.size()-1);
            points.remove(points.size()-1);
        }
    }

    /**
     * Projects the last coordinate onto the last segment's direction line and moves along it by
     * length, converted to a line-parameter distance.
     */
    protected Coord3dDouble[] getExtendStartCoordinates(double length) {
        OLine3D direction = segments.get(segments.size()-1).getDirection();
        Coord3dDouble init = coordinates.get(coordinates.size()-1);
        double startProjection = direction.getProjection(OPoint3D.fromCoordinate(init, true));
        double endProjection = startProjection+LineUtils.convertToLineDistance(direction, length);
        OPoint3D startPoint = direction.getPoint(startProjection);
        OPoint3D endPoint = direction.getPoint(endProjection);
        OLine3D coveredSegment = new OLine3D(startPoint,endPoint,true);
        OPoint3D coveredSegmentDirection = coveredSegment.getDirection();
        // Adds the direction of that covered stretch to the last coordinate, so the end point
        // follows the segment's heading from the current line end.
        Coord3dDouble finalCoord = new Coord3dDouble(init.getX()+coveredSegmentDirection.getX(),init.getY()+coveredSegmentDirection.getY(),init.getZ()+coveredSegmentDirection.getZ());
        // This local array hides the field; the returned pair is the current end and the extended
        // end, and the field is left unchanged.
        Coord3dDouble[] coordinates = new Coord3dDouble[] {init,finalCoord};
        return coordinates;
    }
}
