/*
 * Builds one railway from either rail segments or segment trajectories, turns it into left, right
 * and center polylines, and exports those lines as detected features or spatial objects. Each
 * constructor fixes which of the two source lists exists, and add gathers sources plus their
 * intermediate points. finalizeRail samples representation points from the sources, drops nulls
 * and resamples and smooths each line. The export, snapping, trimming and extension methods read
 * those three lists, so finalizeRail must run before them. setLinesToPrint chooses which of the
 * three lines getFeatures, buildPath and getSpatialInformationObject emit.
 */
package com.torvibex.app.ext.feature_detection.rails;

import com.torvibex.app.ext.feature_detection.detection.DetectionFeature;
import com.torvibex.app.ext.feature_detection.math_tools.LineUtils;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.detection.DetectionAttributes;
import com.torvibex.detection.FeatureAttributes;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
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

/**
 * A Rail is an object that define a railway. A railway can be defined by RailSegments or by RailSegmentTrajectories.
 */
public class Rail {

    /**
     * Written into the POSITION attribute of exported features to say which line a feature belongs
     * to.
     */
    public static String LINE_POSITION_LEFT = "Left";
    public static String LINE_POSITION_RIGHT = "Right";
    public static String LINE_POSITION_CENTER = "Center";

    /**
     * Only one of these two lists is created, by the constructor used; the other stays null, and
     * finalizeRail, getSegmentCount and removeLast choose their branch by testing which one is
     * non-null.
     */
    private List<RailSegment> segments;
    private List<RailSegmentTrajectory> trajectories;

    //line representation of the rail
    private List<Coord3dDouble> leftRail;
    /**
     * Like leftRail, these lists stay null until finalizeRail replaces them with resampled and
     * smoothed coordinates.
     */
    private List<Coord3dDouble> rightRail;
    private List<Coord3dDouble> centerLine;

    /**
     * Collects the intermediate points of every added segment or trajectory, in the order they
     * were added, for getIntermediateResults.
     */
    private List<SpatialPoint> intermediateResults;

    //lines to be printed
    protected boolean _print_rail_left;
    /**
     * All four flags default to false, so getFeatures and buildPath emit nothing until
     * setLinesToPrint enables a line.
     */
    protected boolean _print_rail_right;
    protected boolean _print_center_line;
    protected boolean _print_center_line_as_points;

    /**
     * Feature ID of the object.
     */
    private int featureId;

    /**
     * The intermediate list is created before add is called because add appends to it;
     * trajectories stays null, which marks this Rail as segment based.
     */
    public Rail(RailSegment segment){
        this.segments = new ArrayList<RailSegment>();
        this.intermediateResults = new ArrayList<SpatialPoint>();
        this.add(segment);
    }

    /**
     * Mirrors the segment constructor: segments stays null, which marks this Rail as trajectory
     * based.
     */
    public Rail(RailSegmentTrajectory trajectory){
        this.trajectories = new ArrayList<RailSegmentTrajectory>();
        this.intermediateResults = new ArrayList<SpatialPoint>();
        this.add(trajectory);
    }

    /**
     * Only usable on a segment-based Rail, since segments is null when the Rail was built from a
     * trajectory.
     */
    protected void add(RailSegment segment){
        this.segments.add(segment);
        this.intermediateResults.addAll(segment.getIntermediateResults());
    }

    /**
     * Only usable on a trajectory-based Rail, since trajectories is null when the Rail was built
     * from a segment.
     */
    protected void add(RailSegmentTrajectory trajectory){
        this.trajectories.add(trajectory);
        this.intermediateResults.addAll(trajectory.getIntermediateResults());
    }

    /**
     * Rebuilds all three lines from scratch on each call. Left and right points use the
     * computeByAverage selection, while the center point always averages the left and right points
     * taken with the center selection. With segments, the first segment contributes its point at
     * parameter 0, every later segment its point at 0.5, and the last segment its point at 1:
     * three segments give four points, one segment gives two.
     */
    protected void finalizeRail(String computeByAverage, double stepPercentage, double treshold) {
        leftRail = new ArrayList<Coord3dDouble>();
        rightRail = new ArrayList<Coord3dDouble>();
        centerLine = new ArrayList<Coord3dDouble>();
        if(segments!=null) {
            leftRail.add(segments.get(0).getLeftTrackRepresentationPoint(0, computeByAverage));
            rightRail.add(segments.get(0).getRightTrackRepresentationPoint(0, computeByAverage));
            centerLine.add(Utils.getCenter(
                    segments.get(0).getLeftTrackRepresentationPoint(0,ParamsDefinition.SELECTION_TRACK_POINT_CENTER),
                    segments.get(0).getRightTrackRepresentationPoint(0,ParamsDefinition.SELECTION_TRACK_POINT_CENTER)));
            for(RailSegment segment : segments){
                // Skips the first segment, whose start point at parameter 0 was already added
                // above.
                if (segments.indexOf(segment)!=0 ) {
                        leftRail.add(segment.getLeftTrackRepresentationPoint(0.5, computeByAverage));
                        rightRail.add(segment.getRightTrackRepresentationPoint(0.5, computeByAverage));
                        centerLine.add(Utils.getCenter(
                                segment.getLeftTrackRepresentationPoint(0.5,ParamsDefinition.SELECTION_TRACK_POINT_CENTER),
                                segment.getRightTrackRepresentationPoint(0.5,ParamsDefinition.SELECTION_TRACK_POINT_CENTER)));
                }
            }
            leftRail.add(segments.get(segments.size() - 1).getLeftTrackRepresentationPoint(1, computeByAverage));
            rightRail.add(segments.get(segments.size() - 1).getRightTrackRepresentationPoint(1, computeByAverage));
            centerLine.add(Utils.getCenter(
                    segments.get(segments.size() - 1).getLeftTrackRepresentationPoint(1,ParamsDefinition.SELECTION_TRACK_POINT_CENTER),
                    segments.get(segments.size() - 1).getRightTrackRepresentationPoint(1,ParamsDefinition.SELECTION_TRACK_POINT_CENTER)));

        }else if (trajectories!=null){
            // Each trajectory contributes exactly one representation point per line, so n
            // trajectories give n points before smoothing.
            for(RailSegmentTrajectory trajectory: trajectories) {
                leftRail.add(trajectory.getLeftTrackRepresentationPoint(computeByAverage));
                rightRail.add(trajectory.getRightTrackRepresentationPoint(computeByAverage));
                centerLine.add(Utils.getCenter(
                        trajectory.getLeftTrackRepresentationPoint(ParamsDefinition.SELECTION_TRACK_POINT_CENTER),
                        trajectory.getRightTrackRepresentationPoint(ParamsDefinition.SELECTION_TRACK_POINT_CENTER)));
            }
            // A single trajectory would otherwise yield a one-point line, so its end point is
            // appended to make two; with two or more trajectories no end point is added.
            if(getSegmentCount()==1) {
                //add the last point
                RailSegmentTrajectory trajectory = trajectories.get(0);
                leftRail.add(trajectory.getLeftTrackRepresentationPoint1(computeByAverage));
                rightRail.add(trajectory.getRightTrackRepresentationPoint1(computeByAverage));
                centerLine.add(Utils.getCenter(trajectory.getLeftTrackRepresentationPoint1(ParamsDefinition.SELECTION_TRACK_POINT_CENTER),
                        trajectory.getRightTrackRepresentationPoint1(ParamsDefinition.SELECTION_TRACK_POINT_CENTER)));
            }
        }

        // Null representation points are dropped here so the resampling and the coordinate arrays
        // built later only see real coordinates.
        Utils.removeNulls(leftRail);
        Utils.removeNulls(rightRail);
        Utils.removeNulls(centerLine);

        // The lists are replaced by resampled and smoothed versions, so afterwards their lengths
        // no longer follow the number of segments or trajectories and may differ between the three
        // lines.
        leftRail = smoothPoints(leftRail, stepPercentage, treshold);
        rightRail = smoothPoints(rightRail, stepPercentage, treshold);
        centerLine = smoothPoints(centerLine, stepPercentage, treshold);
    }

    protected List<Coord3dDouble> getLeftRail(){
        return leftRail;
    }

    protected List<Coord3dDouble> getRightRail(){
        return rightRail;
    }

    protected void setLinesToPrint(boolean left, boolean right, boolean center, boolean centerAsPoints){
        this._print_rail_left = left;
        this._print_rail_right = right;
        this._print_center_line = center;
        this._print_center_line_as_points = centerAsPoints;
    }

    /**
     * First resamples the polyline with Utils.generatePointsLine using stepPercentage, then
     * applies LineUtils.linearSmoothing to the result with the same step and the threshold.
     */
    private static List<Coord3dDouble> smoothPoints(List<Coord3dDouble> listCoordinate, double stepPercentage, double treshold){
        List<Coord3dDouble> thinned = Utils.generatePointsLine(listCoordinate, stepPercentage);
        return LineUtils.linearSmoothing(thinned, stepPercentage, treshold);
    }

    /**
     * Only the points list is filled; the feature, object, line and area lists are left unchanged.
     */
    protected void getIntermediateResults(ArrayList<DetectedFeature> features, ArrayList<SpatialInformationObject> objects, ArrayList<SpatialPoint> points, ArrayList<SpatialLine> lines, ArrayList<SpatialArea> areas) {
        if (intermediateResults != null) {
            points.addAll(this.intermediateResults);
        }
    }

    protected void setFeatureID(int id) {
        this.featureId = id;
    }

    protected int getFeatureID() {
        return this.featureId;
    }


    /**
     * For a detector model type, the values are packed into a single legend object keyed by field
     * name. Otherwise a plain positional array is returned whose order, position then parent id,
     * must match the two attributes from getAttributeDefinitionList(5) used by getModel.
     */
    protected Object[] getModelLegend(String modelDefType, String  position){
        Object[] objects;
        if(DetectionFeature.modelTypeDetector(modelDefType)){
            List<String> lstFields = new ArrayList<String>();
            List<String> lstValues = new ArrayList<String>();
            lstFields.add(DetectionAttributes.getFD(FeatureAttributes.POSITION));
            lstValues.add(position);
            lstFields.add(DetectionAttributes.getFD(FeatureAttributes.PARENT_SOID));
            lstValues.add(DetectionFeature.LEGEND_PARENT_SOID+"");
            objects = new Object[]{DetectionFeature.createFeatureLegend(lstFields,lstValues)};
        }else{
            objects = new Object[] { position , DetectionFeature.LEGEND_PARENT_SOID};
        }
        return objects;
    }

    /**
     * Each enabled line becomes one feature carrying a track flag, its geometry transformed from
     * sourceCRS to targetCRS, legend attributes and a value of 100. Ids are featureId plus the
     * count of features already made: with featureId 10 and all three lines enabled, left gets 10,
     * right 11 and center 12. When only right is enabled it gets 10.
     */
    protected DetectedFeature[] getFeatures(String sourceCRS, String targetCRS, String modelTypeDef){
        Model model = getModel(modelTypeDef);
        List<DetectedFeature> fts = new ArrayList<DetectedFeature>();
        if(_print_rail_left){
            TreeMap<String, Object> mTrack = new TreeMap<String, Object>();
            mTrack.put("detector.left_line",true);
            SpatialLine leftLine = new SpatialLine(SPath.fromPart(SPart.fromCoordinates(leftRail.toArray(new Coord3dDouble[leftRail.size()]),false)));
            SpatialObject leftLineObject = (SpatialObject)leftLine.copy();
            leftLineObject = leftLineObject.transformCRS(sourceCRS,targetCRS);
            //create the attributes
            AttributeSet leftLineAtt = AttributeSet.create(model.getDefinition().getAttributeSet(0),0L,
                    getModelLegend(modelTypeDef,LINE_POSITION_LEFT
            ), true);
            //create the spatialInformationObject
            SpatialInformationObject leftLineInformation = SpatialInformationObject.create(featureId+fts.size(), leftLineObject, leftLineAtt);
            //create the Detected Feature
            DetectedFeature dt = new DetectedFeature(model.getDefinition(),targetCRS,leftLineInformation,mTrack,100.);
            fts.add(dt);
        }
        if(_print_rail_right){
            TreeMap<String, Object> mTrack = new TreeMap<String, Object>();
            mTrack.put("detector.right_line",true);
            SpatialLine rightLine = new SpatialLine(SPath.fromPart(SPart.fromCoordinates(rightRail.toArray(new Coord3dDouble[rightRail.size()]),false)));
            SpatialObject rightLineObject = (SpatialObject)rightLine.copy();
            rightLineObject = rightLineObject.transformCRS(sourceCRS,targetCRS);
            //create the attributes
            AttributeSet rightLineAtt = AttributeSet.create(model.getDefinition().getAttributeSet(0),0L,
                    getModelLegend(modelTypeDef,LINE_POSITION_RIGHT
                    ), true);
            //create the spatialInformationObject
            SpatialInformationObject leftLineInformation = SpatialInformationObject.create(featureId+fts.size(), rightLineObject, rightLineAtt);
            //create the Detected Feature
            DetectedFeature dt = new DetectedFeature(model.getDefinition(),targetCRS,leftLineInformation,mTrack,100.);
            fts.add(dt);
        }
        if(_print_center_line){
            TreeMap<String, Object> mTrack = new TreeMap<String, Object>();
            mTrack.put("detector.center_line",true);
            // In point mode the center line is exported point by point through
            // createCenterLineFeatures, whose ids start at 1 rather than at featureId.
            if(!_print_center_line_as_points){
                SpatialLine centerLineSpatialObj = new SpatialLine(SPath.fromPart(SPart.fromCoordinates(centerLine.toArray(new Coord3dDouble[centerLine.size()]),false)));
                SpatialObject centerLineObject = (SpatialObject)centerLineSpatialObj.copy();
                centerLineObject = centerLineObject.transformCRS(sourceCRS,targetCRS);
                //create the attributes
                AttributeSet centerLineAtt = AttributeSet.create(model.getDefinition().getAttributeSet(0),0L,
                        getModelLegend(modelTypeDef,LINE_POSITION_CENTER
                        ), true);
                //create the spatialInformationObject
                SpatialInformationObject centerLineInformation = SpatialInformationObject.create(featureId+fts.size(), centerLineObject, centerLineAtt);
                //create the Detected Feature
                DetectedFeature dt = new DetectedFeature(model.getDefinition(),targetCRS,centerLineInformation,mTrack,100.);
                fts.add(dt);
            }else{
                fts.addAll(createCenterLineFeatures(modelTypeDef,sourceCRS,targetCRS,mTrack,100));
            }
        }
        return fts.toArray(new DetectedFeature[fts.size()]);
    }

    /**
     * The attribute set is either the detector definition or a two-attribute set of position and
     * parent id, so it lines up with the values getModelLegend produces for the same model type.
     */
    protected static Model getModel(String modelTypeDef){
        AttributeSetDefinition attSetDefinition;
        if(DetectionFeature.modelTypeDetector(modelTypeDef)){
            attSetDefinition = DetectionAttributes.getAttributeSetDefinition();
        }else{
            //create an attribute set definition
            attSetDefinition = new AttributeSetDefinition(
                    AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");
            for(AttributeDefinition attDef:Rail.getAttributeDefinitionList(5))
                attSetDefinition.add(attDef);
        }

        ModelDefinition modelDef = ModelDefinition.create(1L,
                "Model", CoordinateModel.CM_3D, 5, 1,
                new AttributeSetDefinition[]{attSetDefinition});
        return Model.create(modelDef);
    }

    /**
     * Replace the first left and right rail points with the given start coordinates, choosing the
     * assignment by 2D distance to the current left start, and optionally replace the first center point.
     */
    protected void snapToStartCoordinates(Coord3dDouble[] startCoordinates, Coordinate centerCoordinate) {
        // Reads index 0 and index 2 and ignores index 1, matching the array shape returned by
        // getExtendStartCoordinates. The rails must already be finalized and non-empty.
        Coord3dDouble firstStart = startCoordinates[0];
        Coord3dDouble secondStart = startCoordinates[2];
        Coord3dDouble leftStart = leftRail.get(0);
        leftRail.remove(0);
        rightRail.remove(0);
        // Whichever start coordinate is nearer in 2D to the current left start becomes the new
        // left start. With the left start at (0,0), first at (1,0) and second at (0,3), 1 is less
        // than 3, so first goes left and second goes right; on a tie the else branch sends second
        // to the left.
        if (CoordinateUtils.distance2D(leftStart, firstStart) < CoordinateUtils.distance2D(leftStart, secondStart)) {
            leftRail.add(0, firstStart);
            rightRail.add(0, secondStart);
        } else {
            leftRail.add(0, secondStart);
            rightRail.add(0, firstStart);
        }
        // With a null center coordinate the first center point is kept unchanged.
        if (centerCoordinate != null) {
            centerLine.remove(0);
            centerLine.add(0, new Coord3dDouble(centerCoordinate.getX(), centerCoordinate.getY(), centerCoordinate.getZ()));
        }
    }

    /**
     * Type 1 gives the six attributes used for center-line points and type 5 the two used for
     * whole lines; any other value yields an empty array.
     */
    public static AttributeDefinition[] getAttributeDefinitionList(int type) {
        if (type == 1) {
            return new AttributeDefinition[]{FeatureAttributes.X_ATTRIBUTE, FeatureAttributes.Y_ATTRIBUTE,
                    FeatureAttributes.Z_ATTRIBUTE, FeatureAttributes.ORBIT_ORIENTATION_ROLL_ATTRIBUTE,
                    FeatureAttributes.POSITION_ATTRIBUTE, FeatureAttributes.PARENT_SOID_ATTRIBUTE};
        }
        if (type == 5) {
            return new AttributeDefinition[]{FeatureAttributes.POSITION_ATTRIBUTE,
                    FeatureAttributes.PARENT_SOID_ATTRIBUTE};
        }
        return new AttributeDefinition[0];
    }

    /**
     * Builds its own model with the six-attribute set, separate from getModel, and emits one point
     * feature for each center-line point.
     */
    private List<DetectedFeature> createCenterLineFeatures(String modelTypeDef,String sourceCRS,String targetCRS,TreeMap<String, Object> mTrack, double percentage){
        AttributeSetDefinition attSetDefinition;
        if(DetectionFeature.modelTypeDetector(modelTypeDef)){
            attSetDefinition = DetectionAttributes.getAttributeSetDefinition();
        }else{
            //create an attribute set definition
            attSetDefinition = new AttributeSetDefinition(
                    AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");
            for(AttributeDefinition attDef:getAttributeDefinitionList(1)) // all (rather than a subset - use 1 here!)
                attSetDefinition.add(attDef);
        }
        ModelDefinition modelDef = ModelDefinition.create(1L,
                "Model", CoordinateModel.CM_3D, 1, 0,
                new AttributeSetDefinition[]{attSetDefinition});
        Model model = Model.create(modelDef);
        List<DetectedFeature> dtRet = new ArrayList<DetectedFeature>();
        for(int i = 0; i < centerLine.size(); i++){
            Coord3dDouble cd = centerLine.get(i);
            SpatialPoint sp = new SpatialPoint(CoordinateModel.CM_3D,new Coord3dDouble[]{cd});
            SpatialObject spaObj = (SpatialObject)sp.transformCRS(sourceCRS,targetCRS);
            //create the attributes
            AttributeSetDefinition attSet = model.getDefinition().getAttributeSet(0);
            // X, Y and Z attributes are read from the transformed point, so they are in targetCRS,
            // while the roll below is computed from the untransformed rail coordinates.
            Coordinate coord = spaObj.listCoordinates()[0];
            //roll angle in degrees from the height difference between the left and right rail points
            OPoint3D leftPoint = OPoint3D.fromCoordinate(leftRail.get(Math.min(i, leftRail.size() - 1)), true);
            OPoint3D rightPoint = OPoint3D.fromCoordinate(rightRail.get(Math.min(i, rightRail.size() - 1)), true);
            // Roll is the arcsine of the height difference over the distance between the paired
            // rail points, in degrees. For a 0.075 height difference over a distance of 1.5,
            // asin(0.05) gives about 2.87. If the two points coincide the quotient is 0/0 and roll
            // becomes NaN.
            double roll = Math.toDegrees(Math.asin(Math.abs(leftPoint.getZ() - rightPoint.getZ()) / leftPoint.getDistance(rightPoint)));
            // The sign is negative when the right rail is lower, so a right point 0.075 below the
            // left gives about -2.87.
            if (rightPoint.getZ() < leftPoint.getZ()) {
                roll *= -1.0;
            }
            Object[] attributes;
            if(DetectionFeature.modelTypeDetector(modelTypeDef)) {
                List<String> lstAttributes = new ArrayList<String>();
                List<String> values = new ArrayList<String>();
                lstAttributes.add(DetectionAttributes.getFD(FeatureAttributes.X));
                values.add( coord.getX()+"");
                lstAttributes.add(DetectionAttributes.getFD(FeatureAttributes.Y));
                values.add( coord.getY()+"");
                lstAttributes.add(DetectionAttributes.getFD(FeatureAttributes.Z));
                values.add( coord.getZ()+"");
                lstAttributes.add(DetectionAttributes.getFD(FeatureAttributes.ORBIT_ORIENTATION_ROLL));
                values.add( roll+"");
                lstAttributes.add(DetectionAttributes.getFD(FeatureAttributes.POSITION));
                values.add(LINE_POSITION_CENTER);
                lstAttributes.add(DetectionAttributes.getFD(FeatureAttributes.PARENT_SOID));
                values.add(DetectionFeature.LEGEND_PARENT_SOID+"");
                attributes = new Object[]{DetectionFeature.createFeatureLegend(lstAttributes,values)};
            }else{
                // Positional values must follow the order of getAttributeDefinitionList(1): X, Y,
                // Z, roll, position, parent id.
                attributes = new Object[]{coord.getX(),coord.getY(),coord.getZ(),roll,LINE_POSITION_CENTER, DetectionFeature.LEGEND_PARENT_SOID};
            }
            AttributeSet attset = AttributeSet.create(attSet,0L,
                    attributes,true);
            //create the spatialInformationObject
            SpatialInformationObject centerLineInformation = SpatialInformationObject.create(i+1, spaObj, attset);
            //create the Detected Feature
            DetectedFeature dt = new DetectedFeature(model.getDefinition(),targetCRS,centerLineInformation,mTrack,percentage);
            dtRet.add(dt);
        }
        return dtRet;
    }

    /**
     * Delete the n last RailSegment objects if present, always keeping at least one.
     */
    protected void removeLast(int n) {
        // Trajectory-based rails and rails with a single segment are left untouched.
        if(segments==null|| segments.size()<=1){
            return;
        }
        // Before finalizeRail the lines do not exist, so nothing is removed.
        if(leftRail==null||rightRail==null|| centerLine==null){
            //the objects are not created
            return;
        }
        // Each step removes one segment and exactly one trailing point from each line, and stops
        // once one segment remains: with four segments and n = 5 only three steps run.
        for(int i = 0; i < n && segments.size()!=1; i++) {
            segments.remove(segments.size() - 1);
            leftRail.remove(leftRail.size() - 1);
            rightRail.remove(rightRail.size() - 1);
            centerLine.remove(centerLine.size() - 1);
        }
    }

    /**
     * Get the latest tracks
     * @param distance The pointer is translated by such distance.
     * @return the last left point, the last left point translated along the last segment direction, and the last right point
     */
    protected Coord3dDouble[] getExtendStartCoordinates(double distance) {
        // Needs a segment-based, finalized Rail. The last left point is projected onto the last
        // segment's direction line to get its line parameter, and the requested distance is
        // converted into that line's parameter units.
        OLine3D lineLast = segments.get(segments.size()-1).getDirection();
        Coord3dDouble leftPoint = leftRail.get(leftRail.size()-1);
        OPoint3D pointL = OPoint3D.fromCoordinate(leftPoint,true);
        double stLeft = lineLast.getProjection(pointL);
        double localPointDistance = LineUtils.convertToLineDistance(lineLast, distance);
        double stRight = stLeft+localPointDistance;
        OPoint3D nPointStart = lineLast.getPoint(stLeft);
        OPoint3D nPointEnd = lineLast.getPoint(stRight);

        // The offset added to the last left point is the direction of the line between the
        // projected point and the point that lies the converted distance further along the
        // segment's direction.
        OPoint3D nPoint = new OLine3D(nPointStart,nPointEnd,true).getDirection();
        Coord3dDouble coordNewPoint = new Coord3dDouble(leftPoint.getX()+nPoint.getX(),leftPoint.getY()+nPoint.getY(),leftPoint.getZ()+nPoint.getZ());
        Coord3dDouble rightPoint = rightRail.get(rightRail.size()-1);
        // The order is left point, extended left point, right point; snapToStartCoordinates relies
        // on indices 0 and 2.
        Coord3dDouble[] ret = new Coord3dDouble[3];
        ret[0] = leftPoint;
        ret[1] = coordNewPoint;
        ret[2] = rightPoint;

        return ret;
    }


    /**
     * Adds one part per enabled line in the order left, right, center; with no line enabled the
     * path has no parts.
     */
    private SPath buildPath(){
        SPath spath = new SPath(CoordinateModel.CM_3D);
        if(_print_rail_left){
            SPart sMainPath = SPart.fromCoordinates(leftRail.toArray(new Coord3dDouble[leftRail.size()]),false);
            spath.addPart(sMainPath);
        }
        if(_print_rail_right){
            SPart sMainPath = SPart.fromCoordinates(rightRail.toArray(new Coord3dDouble[rightRail.size()]),false);
            spath.addPart(sMainPath);
        }
        if(_print_center_line){
            SPart sMainPath = SPart.fromCoordinates(centerLine.toArray(new Coord3dDouble[centerLine.size()]),false);
            spath.addPart(sMainPath);
        }
        return spath;
    }

    protected static void getAttributes(AttributeSetDefinition attSetDef){

    }



    /**
     * Packs all enabled lines into one multi-part line with featureId as its id and an empty
     * position value in its legend.
     */
    protected SpatialInformationObject getSpatialInformationObject(ModelDefinition modelDefinition, String modelTypeDef,String sourceCRS, String targetCRS){
        Object[] attvalues = getModelLegend(modelTypeDef,"");
        //create the attributes
        AttributeSet attSet = AttributeSet.create(modelDefinition.getAttributeSet(0),0L,
                attvalues,true);
        SPath spath = buildPath();
        SpatialLine bus = new SpatialLine(spath);
        SpatialObject busObject = (SpatialObject)bus.transformCRS(sourceCRS,targetCRS);
        //create the spatialInformationObject info
        SpatialInformationObject info = SpatialInformationObject.create(this.featureId, busObject, attSet);
        return info;
    }

    /**
     * Merges the parts of every rail's path into one line; no CRS transform or attributes are
     * applied, and each rail contributes only its enabled lines.
     */
    protected static SpatialObject createTotalObject(List<Rail> rails){
        SPath spath = new SPath(CoordinateModel.CM_3D);
        for(Rail rail:rails){
            SPath spLine = rail.buildPath();
            for(int i = 0; i < spLine.getPartCount(); i++){
                spath.addPart(spLine.getPart(i));
            }
        }
        SpatialLine bus = new SpatialLine(spath);
        return bus;
    }

    /**
     * Counts whichever source list this Rail was built from; finalizeRail uses the count to detect
     * a single trajectory.
     */
    protected int getSegmentCount(){
        if(segments!=null) {
            return segments.size();
        }else if(trajectories!=null){
            return trajectories.size();
        }else{
            return 0;
        }
    }
}
