package com.torvibex.app.ext.feature_detection.pipelines;

import com.torvibex.app.ext.feature_detection.math_tools.LineUtils;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.detection.FeatureAttributes;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.LineFinder;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;

import java.util.ArrayList;
import java.util.List;

/**
 * Segment of a detected pipeline, either straight (built from profiles) or an arc.
 */
public class PipelineSegment {

    /** Profile with points detected for the current segment */
    private SPath profile;

    /** Different from coordinates of the center line to the top line */
    private double differenceCenterToTop;

    /** Different from coordinates of the center line to the bottom line */
    private double differenceCenterToBottom;

    /** Diameter */
    private double diameter;

    /** Profiles with points detected for the current segment */
    private List<SPath> profiles;

    /** Top points */
    private List<Coord3dDouble> topCoordinates;

    /** Center points */
    private List<Coord3dDouble> centerCoordinates;

    /** Bottom points */
    private List<Coord3dDouble> bottomCoordinates;

    /** Points deduced from the points engulfed */
    private List<SpatialPoint> points;

    /** Geometry of the segment */
    private SpatialLine spatialLine;

    /** representation of the top line */
    private SPath topPath;

    /** representation of the center line */
    private SPath centerPath;

    /** representation of the bottom line */
    private SPath bottomPath;

    /** Geometry of the equivalent of the center path with 1 single segment */
    private OLine3D centerLine;

    /** Inclination of the direction line */
    private double inclination;

    /** SPart of the arc*/
    private SPart arc;

    /**
     * Constructor of a segment from its first profile.
     */
    public PipelineSegment(SPath profile, Coord3dDouble topCoord, Coord3dDouble centerCoord,
                           Coord3dDouble bottomCoord, double diameter,
                           double differenceCenterToTop, double differenceCenterToBottom){
        this.profile = profile;
        this.diameter = diameter;

        profiles = new ArrayList<SPath>();
        profiles.add(profile);

        // A null top or bottom leaves that list null. Later profiles add to the list only when
        // given a non-null value, so a segment started without a top must keep receiving null
        // tops.
        if(topCoord != null) {
            topCoordinates = new ArrayList<Coord3dDouble>();
            topCoordinates.add(topCoord);
        }

        // The center coordinate is always kept. addProfile and addProfile0 add one center for each
        // profile, so centerCoordinates and profiles grow together.
        centerCoordinates = new ArrayList<Coord3dDouble>();
        centerCoordinates.add(centerCoord);

        if(bottomCoord != null) {
            bottomCoordinates = new ArrayList<Coord3dDouble>();
            bottomCoordinates.add(bottomCoord);
        }

        points = new ArrayList<SpatialPoint>();
        // points mirrors the center coordinates as SpatialPoints. It is shown in the intermediate
        // results when the segment has no line.
        points.add(SpatialPoint.create(CoordinateModel.CM_3D, centerCoord));

        this.differenceCenterToTop = differenceCenterToTop;
        this.differenceCenterToBottom = differenceCenterToBottom;
    }

    /**
     * Constructor of an arc segment.
     */
    public PipelineSegment(SPart arc){
        // An arc segment leaves profiles, the coordinate lists and points null, so profile methods
        // are not meant for it. getIntermediateResults handles the null points.
        this.arc = arc;
        spatialLine = new SpatialLine(SPath.fromPart(this.arc));
    }

    /**
     * Method to add a new profile line to link the segment.
     *
     * @param profile points of the profile
     * @param nextPoint next point to add
     */
    protected void addProfileSAVE(SPath profile, Coord3dDouble nextPoint){
        profiles.add(profile);
        points.add(SpatialPoint.create(CoordinateModel.CM_3D, nextPoint));
    }

    /**
     * Method to add a new profile line to link the segment.
     *
     * @param profile points of the profile
     * @param nextTop top point to add
     * @param nextCenter center point to add
     * @param nextBottom bottom point to add
     */
    protected void addProfile(SPath profile,
                              Coord3dDouble nextTop,
                              Coord3dDouble nextCenter,
                              Coord3dDouble nextBottom){
        profiles.add(profile);

        // Top and bottom grow only when a value is given, so they can end up shorter than the
        // center list and lose index alignment with it.
        if(nextTop != null) {
            topCoordinates.add(nextTop);
        }
        centerCoordinates.add(nextCenter);
        if(nextBottom != null) {
            bottomCoordinates.add(nextBottom);
        }
        points.add(SpatialPoint.create(CoordinateModel.CM_3D, nextCenter));
    }

    /**
     * Method to add a new profile line at the start of the segment.
     *
     * @param profile points of the profile
     * @param previousPoint previous point to add
     */
    protected void addProfile0SAVE(SPath profile, Coord3dDouble previousPoint){
        profiles.add(0, profile);
        points.add(0, SpatialPoint.create(CoordinateModel.CM_3D, previousPoint));
    }

    /**
     * Method to add a new profile line at the start of the segment.
     *
     * @param profile points of the profile
     * @param previousTop top point to add
     * @param previousCenter center point to add
     * @param previousBottom bottom point to add
     */
    protected void addProfile0(SPath profile,
                                Coord3dDouble previousTop,
                                Coord3dDouble previousCenter,
                               Coord3dDouble previousBottom){
        // Inserting at index 0 keeps index 0 as the start of the segment in every list.
        profiles.add(0, profile);
        if(previousTop != null) {
            topCoordinates.add(0, previousTop);
        }
        centerCoordinates.add(0, previousCenter);
        if(previousBottom != null) {
            bottomCoordinates.add(0, previousBottom);
        }
        points.add(0, SpatialPoint.create(CoordinateModel.CM_3D, previousCenter));
    }

    /**
     * Method returns the best descibed line by the three last point added .
     *
     * @param end true to use the last center points, false to use the first ones
     *
     * @return the best descibed line by the three last point added, null if there are less than 3 profiles.
     */
    protected OLine3D getDirectionLine(boolean end){
        OLine3D line = null;
        // With fewer than three profiles this returns null, and callers must handle that.
        if(profiles.size() < 3)
            return line;
        if(end) {
            line = Utils.getFittedLine(centerCoordinates.get(centerCoordinates.size() - 3),
                    centerCoordinates.get(centerCoordinates.size() - 2), centerCoordinates.get(centerCoordinates.size() - 1));
        }
        else{
            // The first three centers are passed in reverse order, mirroring the end case, so that
            // the last argument is always the outermost point.
            line = Utils.getFittedLine(centerCoordinates.get(2),
                    centerCoordinates.get(1), centerCoordinates.get(0));
        }
        return line;
    }

    /**
     * Empty method, does nothing.
     */
    protected void createRepresentationSAVE(boolean end, Coord3dDouble coord3d,
                                        boolean _printTopLine, double diameter,
                                        double maxLengthBetween2PointsSegment){
    }

    /**
     * Method creating the top, center and bottom representation lines from the points of the profiles.
     *
     * @param end true to start the lines at the projection of coord3d
     * @param coord3d start coordinate used when end is true
     * @param detector detector holding the parameters
     */
    protected void createRepresentation(boolean end, Coord3dDouble coord3d, PipelineDetector detector){

        boolean linearSegments = detector.params.linearSegments;
        double step = detector.params.step;
        double smoothingTolerance = detector.params.smoothLineMargin;
        boolean _printTopLine = detector.params._printTopLine;
        boolean _printCenterLine = detector.params._printCenterLine;
        boolean _printBottomLine = detector.params._printBottomLine;

        // REPRESENTATION TOP LINE
        if(_printTopLine) {
            if(linearSegments){
                ArrayList<OPoint3D> points = Utils.toPoints(topCoordinates);
                OLine3D topLine = LineFinder.getLine(points);
                // The segment runs from the projection of the first point to the projection of the
                // last point on the fitted line. When end is true, the start moves to the
                // projection of coord3d instead.
                double projectionStart = topLine.getProjection(points.get(0));
                if(end) {
                    projectionStart = topLine.getProjection(OPoint3D.fromCoordinate(coord3d, true));
                }
                double projectionEnd = topLine.getProjection(points.get(points.size()-1));
                Coord3dDouble[] coords = new Coord3dDouble[]{topLine.getPoint(projectionStart).getCoordinate(),
                        topLine.getPoint(projectionEnd).getCoordinate()};
                SPart spart = SPart.fromCoordinates(coords, false);
                topPath = SPath.fromPart(spart);
            }
            else{
                // Calculate the array of points smoothed
                List<Coord3dDouble> linesCoords = LineUtils.linearSmoothing(topCoordinates, step, smoothingTolerance);
                SPart spart = SPart.fromCoordinates(linesCoords.toArray(new Coord3dDouble[linesCoords.size()]), false);
                topPath = SPath.fromPart(spart);
            }
        }

        // REPRESENTATION CENTER LINE
        ArrayList<OPoint3D> points = Utils.toPoints(centerCoordinates);
        OLine3D fitted = null;
        // If no line can be fitted, the failure is swallowed and centerLine and centerPath keep
        // their earlier values, which are null on the first call.
        try {
            fitted = LineFinder.getLine(points);
        }
        catch (Exception ex){
            // no line could be fitted
        }
        if(fitted != null) {
            double projectionStart = fitted.getProjection(points.get(0));
            if (end) {
                projectionStart = fitted.getProjection(OPoint3D.fromCoordinate(coord3d, true));
            }
            double projectionEnd = fitted.getProjection(points.get(points.size() - 1));
            centerLine = new OLine3D(fitted.getPoint(projectionStart), fitted.getPoint(projectionEnd), true);

            if (_printCenterLine) {
                if(linearSegments){
                    Coord3dDouble[] coords = new Coord3dDouble[]{fitted.getPoint(projectionStart).getCoordinate(),
                            fitted.getPoint(projectionEnd).getCoordinate()};
                    SPart spart = SPart.fromCoordinates(coords, false);
                    centerPath = SPath.fromPart(spart);
                }
                else{
                    // Calculate the array of points smoothed
                    List<Coord3dDouble> linesCoords = LineUtils.linearSmoothing(centerCoordinates, step, smoothingTolerance);
                    SPart spart = SPart.fromCoordinates(linesCoords.toArray(new Coord3dDouble[linesCoords.size()]), false);
                    centerPath = SPath.fromPart(spart);
                }
            }
        }

        // REPRESENTATION BOTTOM LINE
        if(_printBottomLine) {
            if(linearSegments){
                ArrayList<OPoint3D> pointsBottom = Utils.toPoints(bottomCoordinates);
                OLine3D bottomLine = LineFinder.getLine(pointsBottom);
                double projectionStartBottom = bottomLine.getProjection(pointsBottom.get(0));
                if(end) {
                    projectionStartBottom = bottomLine.getProjection(OPoint3D.fromCoordinate(coord3d, true));
                }
                double projectionEndBottom = bottomLine.getProjection(pointsBottom.get(pointsBottom.size()-1));
                Coord3dDouble[] coordsBottom = new Coord3dDouble[]{bottomLine.getPoint(projectionStartBottom).getCoordinate(),
                        bottomLine.getPoint(projectionEndBottom).getCoordinate()};
                SPart spartBottom = SPart.fromCoordinates(coordsBottom, false);
                bottomPath = SPath.fromPart(spartBottom);
            }
            else {
                // Calculate the array of points smoothed
                List<Coord3dDouble> linesCoords = LineUtils.linearSmoothing(bottomCoordinates, step, smoothingTolerance);
                SPart spartBottom = SPart.fromCoordinates(linesCoords.toArray(new Coord3dDouble[linesCoords.size()]), false);
                bottomPath = SPath.fromPart(spartBottom);
            }
        }
    }

    /**
     * Method returns true if there is no line created.
     *
     * @return true if there is no line created.
     */
    protected boolean isNull(){
        if(topPath == null && centerPath == null && bottomPath == null)
            return true;
        return false;
    }

    /**
     * Method updating the end coordinate.
     *
     * @param c coordinate of the end .
     */
    protected void updateEndCoordinate(Coord3dDouble c){
        // Only a straight, two-point center path is adjusted. Smoothed polylines, and segments
        // with no center path, are left unchanged. For example, the path (A, B) with c becomes (A,
        // c).
        if(centerPath == null || centerPath.getCoordinateCount() != 2)
            return;

        SPart spart = SPart.fromCoordinates(new Coord3dDouble[]{(Coord3dDouble)centerPath.getCoordinate(0), c}, false);
        centerPath = SPath.fromPart(spart);
        // spatialLine is rebuilt so the intermediate results show the adjusted line. Outside the
        // arc constructors, this is the only place spatialLine is set.
        spatialLine = new SpatialLine(centerPath);
    }

    /**
     * Method updating the start coordinate.
     *
     * @param c coordinate of the start.
     */
    protected void updateStartCoordinate(Coord3dDouble c){
        if(centerPath == null || centerPath.getCoordinateCount() != 2)
            return;

        // The end point is kept and the start is replaced, so (A, B) with c becomes (c, B).
        SPart spart = SPart.fromCoordinates(new Coord3dDouble[]{c, (Coord3dDouble)centerPath.getCoordinate(1)}, false);
        centerPath = SPath.fromPart(spart);
        spatialLine = new SpatialLine(centerPath);
    }

    /**
     * Method to add the segment line, or its points if there is no line, to the intermediate results.
     *
     * @param detectedFeatures
     * @param informationObjects
     * @param points
     * @param lines
     * @param areas
     */
    protected void getIntermediateResults(ArrayList<DetectedFeature> detectedFeatures,
                                          ArrayList<SpatialInformationObject> informationObjects,
                                          ArrayList<SpatialPoint> points,
                                          ArrayList<SpatialLine> lines,
                                          ArrayList<SpatialArea> areas){

        // A straight segment whose end was never updated has no spatialLine, so its center points
        // are shown instead of a line.
        if(spatialLine != null)
            lines.add(spatialLine);
        else {
            if (this.points != null) {
                points.addAll(this.points);
            }
        }
    }

    /**
     * Method to calculate the inclination, in degrees, of the line.
     */
    protected void calculateSegmentInclination(){
        // A NaN inclination is stored as MISSING_VALUE. Otherwise radians become degrees, for
        // example 0.5236 becomes about 30.
        inclination = Utils.getInclinationLine(centerLine);
        if(!Double.isNaN(inclination))
            inclination = Math.toDegrees(inclination); // in degrees
        else
            inclination = FeatureAttributes.MISSING_VALUE;
    }

    protected SpatialArea[] getRepresentationPaths(){
        return null;
    }

    protected OLine3D getLine(){
        return centerLine;
    }

    protected static PipelineSegment createArcSegment(SpatialLine line){
        SPart part = line.getPath().getFirstPart();
        PipelineSegment iSegment = new PipelineSegment(part);
        // The constructor's line is replaced with the caller's own line object, which is built on
        // the same first part.
        iSegment.spatialLine = line;
        return iSegment;
    }

    protected boolean isArc(){
        if(arc != null)
            return true;
        return false;
    }

    protected double getDiameter(){
        return diameter;
    }

    protected double getInclination(){
        return inclination;
    }

    protected SPart getSPartTop(){
        return topPath.getFirstPart();
    }

    protected SPart getSPartCenter(){
        // Arc segments return the arc. Other segments return the first part of the center path.
        if(arc != null)
            return arc;
        return centerPath.getFirstPart();
    }

    protected SPart getSPartBottom(){
        return bottomPath.getFirstPart();
    }

    protected SPart getArc(){
        return arc;
    }

    protected void setArc(SPart part){
        arc = part;
    }

    protected SPath getProfile(){
       return profile;
    }

    protected double getZStart(){
        double z = FeatureAttributes.MISSING_VALUE;
        // MISSING_VALUE is returned when there is no center path, for example for an arc or when
        // the center line was not printed.
        try {
            z = centerPath.getCoordinate(0).getZ();
        }
        catch(Exception ex){
            // no elevation
        }
        return z;
    }

    protected double getZEnd(){
        double z = FeatureAttributes.MISSING_VALUE;
        try {
            // The Z value is read from the last coordinate of the center path.
            z = centerPath.getCoordinate(centerPath.getCoordinateCount() - 1).getZ();
        }
        catch(Exception ex){
            // no elevation
        }
        return z;
    }

    protected double getDifferenceCenterToTopCoordinate(){
        return differenceCenterToTop;
    }

    protected double getDifferenceCenterToBottomCoordinate(){
        return differenceCenterToBottom;
    }

}
