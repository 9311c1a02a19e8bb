/*
 * Gathers embedded rail pieces into one track and turns them into left, right and center polylines
 * that are emitted as detected features or spatial objects. A rail is built either from
 * RailSegmentEmbedded or from RailSegmentEmbeddedTrajectory objects, never both, and further
 * pieces are appended with add. finalizeRail must run before anything that reads the point lists:
 * getFeatures, buildPath, snapToStartCoordinates and getExtendStartCoordinates. setLinesToPrint
 * chooses which of the three lines those outputs include. Intermediate points from every added
 * piece are kept in one list and handed out by getIntermediateResults.
 */
package com.torvibex.app.ext.feature_detection.rails_embedded;

import com.torvibex.app.ext.feature_detection.detection.DetectionFeature;
import com.torvibex.app.ext.feature_detection.math_tools.LineUtils;
import com.torvibex.app.ext.feature_detection.rails.ParamsDefinition;
import com.torvibex.app.ext.feature_detection.rails.Rail;
import com.torvibex.app.ext.feature_detection.rails.Utils;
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

public class RailEmbedded {

    /**
     * Only the segment constructor sets this list, so it stays null for trajectory-built rails.
     * finalizeRail and getSegmentCount test that null to pick their branch.
     */
    private List<RailSegmentEmbedded> segments;
    private List<RailSegmentEmbeddedTrajectory> trajectories;

    /**
     * These lists stay null until finalizeRail fills them, and finalizeRail replaces all three
     * each time it runs.
     */
    private List<Coord3dDouble> leftPoints;
    private List<Coord3dDouble> rightPoints;
    private List<Coord3dDouble> centerPoints;
    /**
     * Holds the intermediate points of every piece added so far, in the order the pieces were
     * added.
     */
    private List<SpatialPoint> intermediateResults;
    private boolean printLeftLine;
    private boolean printRightLine;
    private boolean printCenterLine;
    private boolean printCenterPointwise;
    /**
     * Base id for emitted features; getFeatures numbers its line features upward from this value.
     */
    private int featureID;

    /**
     * Starts a segment-based rail holding one segment. trajectories stays null, so only
     * add(RailSegmentEmbedded) may be used on this instance.
     */
    public RailEmbedded(RailSegmentEmbedded segment) {
        this.segments = new ArrayList<>();
        intermediateResults = new ArrayList<>();
        this.add(segment);
    }

    /**
     * Starts a trajectory-based rail; segments stays null, so only
     * add(RailSegmentEmbeddedTrajectory) may be used on this instance.
     */
    public RailEmbedded(RailSegmentEmbeddedTrajectory segment) {
        this.trajectories = new ArrayList<>();
        intermediateResults = new ArrayList<>();
        this.add(segment);
    }

    /**
     * Appends to the end; finalizeRail samples segments in list order, so pieces must be added in
     * order along the track.
     */
    protected void add(RailSegmentEmbedded segment) {
        segments.add(segment);
        intermediateResults.addAll(segment.getIntermediateResults());
    }

    protected void add(RailSegmentEmbeddedTrajectory segment) {
        trajectories.add(segment);
        intermediateResults.addAll(segment.getIntermediateResults());
    }

    /**
     * Smoothes the line by filling out gaps.
     */
    protected void finalizeRail(String esp1, double esp2, double bueno){
        // For segments, the first segment gives its point at parameter 0, every later segment
        // gives its point at 0.5, and the last segment also gives its point at 1. Three segments
        // yield four points: s0 at 0, s1 at 0.5, s2 at 0.5 and s2 at 1. The center always uses the
        // midpoint of the two SELECTION_TRACK_POINT_CENTER points, whatever esp1 selects for the
        // side lines.
        leftPoints = new ArrayList<>();
        rightPoints = new ArrayList<>();
        centerPoints = new ArrayList<>();
        // Needs at least one segment; the constructor adds one and removeLast never drops the last
        // one.
        if(segments != null){
            leftPoints.add(segments.get(0).getLeftTrackRepresentationPoint(0, esp1));
            rightPoints.add(segments.get(0).getRightTrackRepresentationPoint(0, esp1));
            centerPoints.add(
                    Utils.getCenter(
                            segments.get(0).getLeftTrackRepresentationPoint(0, ParamsDefinition.SELECTION_TRACK_POINT_CENTER),
                            segments.get(0).getRightTrackRepresentationPoint(0, ParamsDefinition.SELECTION_TRACK_POINT_CENTER)
                    )
            );

            // The indexOf test skips the first segment, whose start point was already added above.
            for(RailSegmentEmbedded s : segments){
                if(segments.indexOf(s)!=0){
                    leftPoints.add(s.getLeftTrackRepresentationPoint(0.5, esp1));
                    rightPoints.add(s.getRightTrackRepresentationPoint(0.5, esp1));
                    centerPoints.add(
                            Utils.getCenter(
                                    s.getLeftTrackRepresentationPoint(0.5, ParamsDefinition.SELECTION_TRACK_POINT_CENTER),
                                    s.getRightTrackRepresentationPoint(0.5, ParamsDefinition.SELECTION_TRACK_POINT_CENTER)
                            )
                    );
                }
            }


            leftPoints.add(segments.get(segments.size()-1).getLeftTrackRepresentationPoint(1, esp1));
            rightPoints.add(segments.get(segments.size()-1).getRightTrackRepresentationPoint(1, esp1));
            centerPoints.add(
                    Utils.getCenter(
                            segments.get(segments.size()-1).getLeftTrackRepresentationPoint(1, ParamsDefinition.SELECTION_TRACK_POINT_CENTER),
                            segments.get(segments.size()-1).getRightTrackRepresentationPoint(1, ParamsDefinition.SELECTION_TRACK_POINT_CENTER)
                    )
            );
        }
        else if(trajectories != null){
            // Each trajectory contributes one point per line.
            for(RailSegmentEmbeddedTrajectory t : trajectories){
                leftPoints.add(t.getLeftTrackRepresentationPoint(esp1));
                rightPoints.add(t.getRightTrackRepresentationPoint(esp1));
                centerPoints.add(
                        Utils.getCenter(
                                t.getLeftTrackRepresentationPoint(ParamsDefinition.SELECTION_TRACK_POINT_CENTER),
                                t.getRightTrackRepresentationPoint(ParamsDefinition.SELECTION_TRACK_POINT_CENTER)
                        )
                );
            }
            // A single trajectory would give a one-point line, so its second representation point
            // is appended to make a segment.
            if(getSegmentCount() == 1){
                RailSegmentEmbeddedTrajectory t = trajectories.get(0);
                leftPoints.add(t.getLeftTrackRepresentationPoint1(esp1));
                rightPoints.add(t.getRightTrackRepresentationPoint1(esp1));
                centerPoints.add(
                        Utils.getCenter(
                                t.getLeftTrackRepresentationPoint1(ParamsDefinition.SELECTION_TRACK_POINT_CENTER),
                                t.getRightTrackRepresentationPoint1(ParamsDefinition.SELECTION_TRACK_POINT_CENTER)
                        )
                );
            }
        }

        // Null points are dropped from each list separately, so the three lists can end up with
        // different lengths.
        Utils.removeNulls(leftPoints);
        Utils.removeNulls(rightPoints);
        Utils.removeNulls(centerPoints);

        // Each line is densified at spacing esp2 and then smoothed with bueno, so the final lists
        // hold more points than were sampled above.
        leftPoints   = smoothLine(leftPoints  , esp2, bueno);
        rightPoints  = smoothLine(rightPoints , esp2, bueno);
        centerPoints = smoothLine(centerPoints, esp2, bueno);
    }

    /**
     * The first three flags choose which lines getFeatures and buildPath emit. mortadelo makes
     * getFeatures emit the center as one point feature per point instead of one line.
     */
    protected void setLinesToPrint(boolean l, boolean r, boolean c, boolean mortadelo) {
        this.printLeftLine = l;
        this.printRightLine = r;
        this.printCenterLine = c;
        this.printCenterPointwise = mortadelo;
    }

    /**
     * Fills in points along the polyline at spacing esp first, then passes that denser list to
     * linearSmoothing with the same spacing.
     */
    private static List<Coord3dDouble> smoothLine(List<Coord3dDouble> linea, double esp, double bueno){
        List<Coord3dDouble> first = UtilsEmbedded.generatePointsLine(linea, esp);
        return LineUtils.linearSmoothing(first, esp, bueno);
    }

    /**
     * Only tmpSP receives anything; the other lists are accepted but left unchanged.
     */
    protected void getIntermediateResults(ArrayList<DetectedFeature> tmpFeatures, ArrayList<SpatialInformationObject> tmpSIO, ArrayList<SpatialPoint> tmpSP, ArrayList<SpatialLine> tmpSL, ArrayList<SpatialArea> tmpSA) {
        if (intermediateResults != null) {
            tmpSP.addAll(intermediateResults);
        }
    }

    protected void setFeatureID(int featureID) {
        this.featureID = featureID;
    }

    protected int getFeatureID() {
        return this.featureID;
    }

    /**
     * Detector model types get a single packed legend built from position and parent-SOID
     * name/value strings. Other types get two raw values in that same order, which matches the two
     * attributes from getAttributeDefinitionList(5).
     */
    protected Object[] getModelLegend(String model_type, String position){
        Object[] values;

        if(DetectionFeature.modelTypeDetector(model_type)) {
            List<String> names = new ArrayList<>();
            List<String> values_list = new ArrayList<>();

            names.add(DetectionAttributes.getFD(FeatureAttributes.POSITION));
            values_list.add(position);

            names.add(DetectionAttributes.getFD(FeatureAttributes.PARENT_SOID));
            values_list.add(DetectionFeature.LEGEND_PARENT_SOID + "");

            values = new Object[1];
            values[0] = DetectionFeature.createFeatureLegend(names,values_list);
        }
        else {
            values = new Object[2];
            values[0] = position;
            values[1] = DetectionFeature.LEGEND_PARENT_SOID;
        }

        return values;
    }

    /**
     * Requires finalizeRail and setLinesToPrint to have run. Line features are numbered featureID
     * plus the count already emitted, so with featureID 10 and only left and center enabled, left
     * gets 10 and center gets 11.
     */
    protected DetectedFeature[] getFeatures(String inputCRS, String outputCRS, String model_type) {
        Model model = getModel(model_type);
        List<DetectedFeature> detectedFeatures = new ArrayList<>();

        if(printLeftLine) {
            TreeMap<String, Object> metadata = new TreeMap<>();
            // The metadata key records which of the three lines this feature carries.
            metadata.put("detector." + "left_line", true);

            SpatialObject leftSOID = new SpatialLine(
                    SPath.fromPart(SPart.fromCoordinates(
                            leftPoints.toArray(
                                    new Coord3dDouble[leftPoints.size()]
                            ),false
                            ))
            ).copy();
            leftSOID = leftSOID.transformCRS(inputCRS, outputCRS);

            // Fills attribute set 0 with id 0, using the legend for the left position.
            AttributeSet attributeSet = AttributeSet.create(model.getDefinition().getAttributeSet(0), 0l, getModelLegend(model_type, Rail.LINE_POSITION_LEFT), true);

            SpatialInformationObject siroldo = SpatialInformationObject.create(
                    featureID + detectedFeatures.size(),
                    leftSOID,
                    attributeSet
            );

            DetectedFeature df = new DetectedFeature(model.getDefinition(), outputCRS, siroldo, metadata, 100.0);
            detectedFeatures.add(df);
        }

        // Same steps as the left line, using the right points and position.
        if(printRightLine){
            TreeMap<String, Object> metadata = new TreeMap<>();
            metadata.put("detector." + "right_line", true);

            SpatialObject rightSOID = new SpatialLine(
                    SPath.fromPart(SPart.fromCoordinates(
                            rightPoints.toArray(
                                    new Coord3dDouble[rightPoints.size()]
                            ),false
                    ))
            ).copy();
            rightSOID = rightSOID.transformCRS(inputCRS, outputCRS);

            AttributeSet attributeSet = AttributeSet.create(model.getDefinition().getAttributeSet(0), 0l, getModelLegend(model_type, Rail.LINE_POSITION_RIGHT), true);

            SpatialInformationObject siroldo = SpatialInformationObject.create(
                    featureID + detectedFeatures.size(),
                    rightSOID,
                    attributeSet
            );

            DetectedFeature df = new DetectedFeature(model.getDefinition(), outputCRS, siroldo, metadata, 100.0);
            detectedFeatures.add(df);
        }

        if(printCenterLine) {
            TreeMap<String, Object> metadata = new TreeMap<>();
            metadata.put("detector." + "center_line", true);

            // The pointwise branch passes DetectionFeature.MODEL_TYPE_ATTRIBUTES instead of
            // model_type. Its point features are numbered from 1 and do not follow featureID.
            if(!printCenterPointwise) {
                SpatialObject centerSOID = new SpatialLine(
                        SPath.fromPart(SPart.fromCoordinates(
                                centerPoints.toArray(
                                        new Coord3dDouble[centerPoints.size()]
                                ), false
                        ))
                ).copy();
                centerSOID = centerSOID.transformCRS(inputCRS, outputCRS);

                AttributeSet attributeSet = AttributeSet.create(model.getDefinition().getAttributeSet(0), 0l, getModelLegend(model_type, Rail.LINE_POSITION_CENTER), true);

                SpatialInformationObject siroldo = SpatialInformationObject.create(
                        featureID + detectedFeatures.size(),
                        centerSOID,
                        attributeSet
                );
                DetectedFeature df = new DetectedFeature(model.getDefinition(), outputCRS, siroldo, metadata, 100.0);
                detectedFeatures.add(df);
            }
            else{
                detectedFeatures.addAll(createCenterPointFeatures(DetectionFeature.MODEL_TYPE_ATTRIBUTES, inputCRS, outputCRS, metadata, 100.0));
            }
        }

        // A zero-length array is returned when no flag is set.
        DetectedFeature[] toReturn = new DetectedFeature[detectedFeatures.size()];

        return detectedFeatures.toArray(toReturn);
    }

    /**
     * Builds a 3D model definition with id 1 and one attribute set. That set is the detection
     * definition for detector model types, otherwise an empty default set named "Attributes".
     */
    protected static Model getModel(String modelType){
        AttributeSetDefinition asd;

        if(DetectionFeature.modelTypeDetector(modelType)){
            asd = DetectionAttributes.getAttributeSetDefinition();
        }
        else{
            asd = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");
        }

        return Model.create(ModelDefinition.create(
                1l,
                "Model",
                CoordinateModel.CM_3D,
                5,
                1,
                new AttributeSetDefinition[]{asd}));
    }

    /**
     * Replaces the first point of all three lists with snapped[0] and snapped[2], and ignores
     * snapped[1]. Orientation follows 2D distance to the current left start: with that start at
     * (0,0), snapped[0] at (5,0) and snapped[2] at (1,0), the distances are 5 and 1, so the two
     * are swapped and left gets snapped[2]. Needs non-empty lists and at least three array slots.
     */
    protected void snapToStartCoordinates(Coord3dDouble[] snapped, Coordinate zSnapped) {
        Coord3dDouble left = snapped[0];
        Coord3dDouble right = snapped[2];

        Coord3dDouble minFrom = leftPoints.get(0);
        leftPoints.remove(0);
        rightPoints.remove(0);
        centerPoints.remove(0);
        if (CoordinateUtils.distance2D(minFrom, left) < CoordinateUtils.distance2D(minFrom, right)) {
            leftPoints.add(0, left);
            rightPoints.add(0, right);
            centerPoints.add(0, Utils.getCenter(left, right));
        } else {
            leftPoints.add(0, right);
            rightPoints.add(0, left);
            centerPoints.add(0, Utils.getCenter(left, right));
        }
        // A given zSnapped overrides the computed midpoint as the center start.
        if (zSnapped != null) {
            centerPoints.remove(0);
            centerPoints.add(0, new Coord3dDouble(zSnapped.getX(), zSnapped.getY(), zSnapped.getZ()));
        }
    }

    /**
     * Code 1 gives the six attributes in the order createCenterPointFeatures writes its values.
     * Code 5 gives position and parent SOID, matching getModelLegend. Any other code gives an
     * empty array.
     */
    protected static AttributeDefinition[] getAttributeDefinitionList(int switchIndex){
        if(switchIndex==1){

            AttributeDefinition[] atts = {
                    FeatureAttributes.X_ATTRIBUTE,
                    FeatureAttributes.Y_ATTRIBUTE,
                    FeatureAttributes.Z_ATTRIBUTE,
                    FeatureAttributes.ORBIT_ORIENTATION_ROLL_ATTRIBUTE,
                    FeatureAttributes.POSITION_ATTRIBUTE,
                    FeatureAttributes.PARENT_SOID_ATTRIBUTE
            };
            return atts;
        }
        else if(switchIndex==5){
            AttributeDefinition[] atts = {
                    FeatureAttributes.POSITION_ATTRIBUTE,
                    FeatureAttributes.PARENT_SOID_ATTRIBUTE
            };

            return atts;
        }
        return new AttributeDefinition[0];
    }

    /**
     * Drops up to iterations trailing segments but always keeps one: with 4 segments and
     * iterations 5, three are removed. Trajectory rails and single-segment rails are left as they
     * are. The point lists are not rebuilt here, so finalizeRail has to run again.
     */
    protected void removeLast(int iterations){
        if(segments != null && segments.size() > 1) {
            for (int i = 0; i < iterations; i++) {
                if (segments.size() == 1) {
                    break;
                }
                segments.remove(segments.size() - 1);
            }
        }
    }

    /**
     * Works only on segment-based rails and reads the last segment's direction line. Returns three
     * slots: the last left point, that point shifted along the direction, and the last right
     * point.
     */
    protected Coord3dDouble[] getExtendStartCoordinates(double distance){

        OLine3D dir = segments.get(segments.size()-1).getDirection();

        //The point to be extended
        Coord3dDouble leftPoint = leftPoints.get(leftPoints.size()-1);

        //Position of the left point projected onto the direction line
        double leftCoorZ = dir.getProjection(OPoint3D.fromCoordinate(leftPoint, true));
        //Position of the extended point along the direction line
        double rightCoorZ = leftCoorZ + LineUtils.convertToLineDistance(dir, distance);

        // The two points are the projection of the last left point and the point distance further
        // on, after conversion into the line's own parameter units.
        OPoint3D coor1 = dir.getPoint(leftCoorZ);
        OPoint3D coor2 = dir.getPoint(rightCoorZ);

        // The direction of the line through those two points is added to the last left point to
        // give the shifted point.
        OPoint3D linePerpendicular = new OLine3D(coor1,coor2,true).getDirection();
        Coord3dDouble left = new Coord3dDouble(leftPoint.getX()+linePerpendicular.getX(), leftPoint.getY()+linePerpendicular.getY(), leftPoint.getZ() +linePerpendicular.getZ());

        Coord3dDouble right = rightPoints.get(rightPoints.size()-1);

        return new Coord3dDouble[]{leftPoint, left, right};
    }

    /**
     * Wraps all enabled lines in one multi-part line under id featureID, with an empty position in
     * the legend.
     */
    protected SpatialInformationObject getSpatialInformationObject(ModelDefinition modelDef, String model_type, String inputCRS, String outputCRS) {

        AttributeSet attributeSet = AttributeSet.create(modelDef.getAttributeSet(0), 0l, getModelLegend(model_type, ""), true);

        SpatialLine soid = new SpatialLine(buildPath());
        soid = soid.transformCRS(inputCRS, outputCRS);
        return SpatialInformationObject.create(featureID, soid, attributeSet);
    }

    /**
     * Adds one part for each enabled line, always in the order left, right, center. The pointwise
     * flag is ignored, and with no flag set the path is empty.
     */
    private SPath buildPath() {
        SPath path = new SPath(CoordinateModel.CM_3D);
        if(printLeftLine) {
            path.addPart(SPart.fromCoordinates(
                    leftPoints.toArray(
                            new Coord3dDouble[leftPoints.size()]
                    ), false
            ));
        }
        if(printRightLine) {
            path.addPart(SPart.fromCoordinates(
                    rightPoints.toArray(
                            new Coord3dDouble[rightPoints.size()]
                    ), false
            ));
        }
        if(printCenterLine) {
            path.addPart(SPart.fromCoordinates(
                    centerPoints.toArray(
                            new Coord3dDouble[centerPoints.size()]
                    ), false
            ));
        }
        return path;
    }

    /**
     * Joins the parts of every track, in list order, into one SpatialLine; each track must already
     * be finalized.
     */
    protected static SpatialObject createTotalObject(List<RailEmbedded> tracks){
        SPath path = new SPath(CoordinateModel.CM_3D);
        for (RailEmbedded track : tracks) {
            SPath tmpPath = track.buildPath();
            for (int i = 0; i < tmpPath.getPartCount(); i++) {
                path.addPart(tmpPath.getPart(i));
            }
        }
        return new SpatialLine(path);
    }

    protected static void getAttributes(AttributeSetDefinition asd){

    }

    /**
     * Counts whichever list the constructor created; it returns 0 only when neither list exists.
     */
    protected int getSegmentCount(){
        if(segments!=null){
            return segments.size();
        }
        else if(trajectories!=null){
            return trajectories.size();
        }
        else{
            return 0;
        }
    }

    /**
     * Builds a 3D point model whose attribute set is either the detection definition or the six
     * attributes of getAttributeDefinitionList(1).
     */
    private List<DetectedFeature> createCenterPointFeatures(String modelType, String inputCRS, String outputCRS, TreeMap<String, Object> metadata, double certainty){
        AttributeSetDefinition asd;

        if(DetectionFeature.modelTypeDetector(modelType)){
            asd = DetectionAttributes.getAttributeSetDefinition();
        }
        else{
            asd = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");
            for(AttributeDefinition att : getAttributeDefinitionList(1)){
                asd.add(att);
            }
        }
        Model model = Model.create(ModelDefinition.create(
                1l,
                "Model",
                CoordinateModel.CM_3D,
                1,
                0,
                new AttributeSetDefinition[]{asd}));

        List<DetectedFeature> detectedFeatures = new ArrayList<>();

        // One point feature is made per smoothed center point, and each point is transformed on
        // its own.
        for(int i = 0; i < centerPoints.size(); i++){
            SpatialPoint sp = new SpatialPoint(
                    CoordinateModel.CM_3D,
                    new Coord3dDouble[]{centerPoints.get(i)}
            );
            // The stored coordinates come from the transformed point, but the roll below uses the
            // untransformed left and right points.
            SpatialPoint sptilla = sp.transformCRS(inputCRS,outputCRS);
            AttributeSetDefinition att = model.getDefinition().getAttributeSet(0);

            Coordinate p = sptilla.listCoordinates()[0];

            // Roll angle of the cross section between the left and right track points
            OPoint3D lef = OPoint3D.fromCoordinate(leftPoints.get(Math.min(i, leftPoints.size() - 1)), true);
            OPoint3D rig = OPoint3D.fromCoordinate(rightPoints.get(Math.min(i, rightPoints.size() - 1)), true);
            // The left and right points share the center index, clamped to each list's last point
            // because the lists can differ in length. The angle is asin of the height difference
            // over the 3D distance: a z gap of 0.1 over 1.5 gives about 3.82 degrees. It is
            // negated when the right point is lower. Coincident points give 0/0, so the angle
            // becomes NaN.
            double angle = Math.toDegrees(Math.asin(Math.abs(lef.getZ()-rig.getZ())/lef.getDistance(rig)));
            if(rig.getZ()<lef.getZ()){
                angle *= -1;
            }

            Object[] values;

            // Both branches write x, y, z, roll, position and parent SOID in that order.
            if(DetectionFeature.modelTypeDetector(modelType)) {
                List<String> names = new ArrayList<>();
                List<String> values_list = new ArrayList<>();

                names.add(DetectionAttributes.getFD(FeatureAttributes.X));
                values_list.add(p.getX() + "");

                names.add(DetectionAttributes.getFD(FeatureAttributes.Y));
                values_list.add(p.getY() + "");

                names.add(DetectionAttributes.getFD(FeatureAttributes.Z));
                values_list.add(p.getZ() + "");

                names.add(DetectionAttributes.getFD(FeatureAttributes.ORBIT_ORIENTATION_ROLL));
                values_list.add(angle + "");

                names.add(DetectionAttributes.getFD(FeatureAttributes.POSITION));
                values_list.add(Rail.LINE_POSITION_CENTER);

                names.add(DetectionAttributes.getFD(FeatureAttributes.PARENT_SOID));
                values_list.add(DetectionFeature.LEGEND_PARENT_SOID + "");

                values = new Object[1];
                values[0] = DetectionFeature.createFeatureLegend(names,values_list);
            }
            else {
                values = new Object[6];
                values[0] = p.getX();
                values[1] = p.getY();
                values[2] = p.getZ();
                values[3] = angle;
                values[4] = Rail.LINE_POSITION_CENTER;
                values[5] = DetectionFeature.LEGEND_PARENT_SOID;
            }
            // Point ids run 1 to n in center-point order, separate from featureID.
            SpatialInformationObject spio = SpatialInformationObject.create(i + 1,sptilla,AttributeSet.create(att, 0l, values, true));
            DetectedFeature df = new DetectedFeature(model.getDefinition(), outputCRS, spio, metadata, 100.0);
            detectedFeatures.add(df);
        }

        return detectedFeatures;
    }


}
