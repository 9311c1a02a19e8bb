/*
 * Finds one short piece of rail track in a 3D point cloud and stores it as a central track line
 * plus three side lines (indices 0, 1, 2). Each side line is built from corners found in two
 * vertical cross-section planes. detectRailSegment0 starts a track: it fits a line to the given
 * coordinates, slides it sideways to the offset with the largest height contrast, sets each end's
 * height from the lowest nearby point, and cuts planes at both ends. detectRailSegment continues
 * from an earlier segment: it builds the two planes from four corner coordinates, searches each
 * cross section near where the earlier track crosses it, and joins the two best positions. Both
 * paths end with detectCornersNear on each cross section and then setSideTracks, while the
 * constructor separately samples top points through fitRailCoordinates.
 */
package com.torvibex.app.ext.feature_detection.rails_embedded;

import com.torvibex.app.ext.feature_detection.math_tools.LineUtils;
import com.torvibex.app.ext.feature_detection.math_tools.PlaneUtils;
import com.torvibex.app.ext.feature_detection.math_tools.PointsUtils;
import com.torvibex.app.ext.feature_detection.math_tools.Statistics;
import com.torvibex.app.ext.feature_detection.math_tools.Vector;
import com.torvibex.app.ext.feature_detection.rails.ParamsDefinition;
import com.torvibex.app.ext.feature_detection.rails.RailSegment;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPlane3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.tool.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One single segment of rail.
 * It is composed of two parts.
 * Part 1 : two intersections points between the track and some reference planes (one at the start and one at the end)
 * Part 2 : three lines representing left, center and right sides of the rail track, coming from detection with cross section
 */
public class SingleRailSegmentEmbedded {


    /**********************************************************************************************************************************************************
     * ATTRIBUTES
     *********************************************************************************************************************************************************/

    private OLine3D track;
    /**
     * Holds the start, middle and end points chosen by fitRailCoordinates; stays null when no
     * inlier lies near the middle of the track.
     */
    private Coord3dDouble[] railCoords;
    /**
     * Set only by setSideTracks after detection and null until then, which
     * getTrackRepresentationPoint checks.
     */
    private OLine3D[] sideTracks; //left, center and right
    /**
     * Both detection paths pass 0 here.
     */
    private double angle;

    /**********************************************************************************************************************************************************
     * CONSTRUCTOR
     *********************************************************************************************************************************************************/


    public SingleRailSegmentEmbedded(OLine3D newTrack, double angle,List<Coord3dDouble> coordinates, double width) {
        // track must be assigned before fitRailCoordinates runs, because that method samples the
        // track's start, middle and end.
        track = newTrack;
        this.angle = angle;
        fitRailCoordinates(coordinates, width);
    }


    /**********************************************************************************************************************************************************
     * GETTERS
     *********************************************************************************************************************************************************/


    protected OLine3D getTrack() {
        return track;
    }


    /**
     * The index order matters: getTrackRepresentationPoint reads index 0 for outside, 2 for inside
     * and 1 for anything else.
     */
    private void setSideTracks(OLine3D sides0, OLine3D center, OLine3D sides1) {
        this.sideTracks = new OLine3D[] { sides0, center, sides1};
    }


    /**
     * percentage is passed straight to OLine3D.getPoint, on the same parameter scale where 0.5
     * gives the midpoint elsewhere in this class.
     */
    protected Coord3dDouble getTrackRepresentationPoint(double percentage,String position) {

        // A segment built only by the constructor has no side tracks, so it yields null here.
        if(sideTracks == null)
            return null;


        if(Strings.areEqual(position, ParamsDefinition.SELECTION_TRACK_POINT_OUTSIDE))
            return sideTracks[0].getPoint(percentage).getCoordinate();
        if(Strings.areEqual(position, ParamsDefinition.SELECTION_TRACK_POINT_INSIDE))
            return sideTracks[2].getPoint(percentage).getCoordinate();

        // Any position string that matches neither constant falls through to the center line.
        return sideTracks[1].getPoint(percentage).getCoordinate();

    }



    /**********************************************************************************************************************************************************
     * DETECTION
     *********************************************************************************************************************************************************/


    protected static SingleRailSegmentEmbedded detectRailSegment0(List<Coord3dDouble> inliers, Coord3dDouble coordinates[], RailDetector detector) {

        // railWidth sets the height-contrast bands, the end windows, the rail sampling radius and
        // the X window for corner search.
        double railWidth = detector.params._railTrackWidth;
        double rep_step = detector.params._repos_tracks_step;
        double rep_stepMax = detector.params._repos_tracks_step_max;
        double trackThickness = detector.params._trackThickness;
        double tobleDetectionMargin = detector.params._trackProxDist;




        /***** create line ****/

        OLine3D track = UtilsEmbedded.createFirstLine(coordinates);

        // Debug output of the inliers and of the two end points of the initial line.
        detector.printCoordinates(inliers, "_coordinates");
        detector.printCoordinates(Arrays.asList(new Coord3dDouble[]{track.getPoint0().getCoordinate(),track.getPoint1().getCoordinate()}),"_line");


        /**** translate line ****/

        OLine2D perpendicular2D = LineUtils.to2D(track).getPerpendicular(track.getPoint(0.5).to2D());

        // Direction perpendicular to the track in 2D, taken through its midpoint, and used to
        // slide candidate lines sideways.
        Vector trackShiftVect = Vector.fromOPoints2D(perpendicular2D.getPoint0(), perpendicular2D.getPoint1());

        // Normalizing makes i in the loops below a plain distance: with step 0.05 and max 0.3,
        // offsets 0, 0.05 … 0.25 are tried on this side.
        trackShiftVect.normalize();


        // The candidate with the highest computeZGap wins; the null and NaN checks make the first
        // candidate, or any candidate after a NaN score, replace the current best.
        OLine3D bestLineCandidate = null;
        double bestZDiff = 0;
        for(double i=0;i<rep_stepMax;i+=rep_step) {
            OLine3D candLine = UtilsEmbedded.moveLine(track, UtilsEmbedded.multiplyBy(trackShiftVect,i));
            double newZDiff = computeZGap(candLine, inliers, railWidth);
            if(bestLineCandidate == null || Double.isNaN(bestZDiff) || newZDiff>bestZDiff) {
                bestLineCandidate = candLine;
                bestZDiff = newZDiff;
            }
        }
        // The negative side starts at one step so offset 0 is not scored twice; with step 0.05 and
        // max 0.3 it tries -0.05 … -0.25.
        for(double i=rep_step;i<rep_stepMax;i+=rep_step) {
            OLine3D candLine = UtilsEmbedded.moveLine(track, UtilsEmbedded.multiplyBy(trackShiftVect,-1*i));
            double newZDiff = computeZGap(candLine, inliers, railWidth);
            if(bestLineCandidate == null || Double.isNaN(bestZDiff) || newZDiff>bestZDiff) {
                bestLineCandidate = candLine;
                bestZDiff = newZDiff;
            }
        }

        /**** adjust line length ****/

        OLine3D fittedLine = bestLineCandidate;
        OPoint3D P0 = fittedLine.getPoint0().copy(true);
        OPoint3D P1 = fittedLine.getPoint1().copy(true);

        // These only record whether a point has been seen yet; they never go above 1.
        int count0 = 0;
        int count1 = 0;

        // A square window of half-size railWidth/2 around each end; contains2D ignores height, so
        // the Z extent of 0 does not filter points.
        SpatialBounds bds0 = SpatialBounds.fromCoordinate(P0.getCoordinate(), railWidth * 0.5, railWidth * 0.5, 0);
        SpatialBounds bds1 = SpatialBounds.fromCoordinate(P1.getCoordinate(), railWidth * 0.5, railWidth * 0.5, 0);
        for(Coord3dDouble cd:inliers) {

            // Each end takes the lowest Z among inliers in its window, and the first point found
            // sets it unconditionally; with no point in a window, the end keeps its original Z.
            if(bds0.contains2D(cd))
                if(count0 == 0 || cd.getZ() < P0.getZ()) {
                    if(count0 == 0)
                        count0 = 1;
                    P0.setZ(cd.getZ());
                }

            if(bds1.contains2D(cd))
                if(count1 == 0 || cd.getZ() < P1.getZ()) {
                    if(count1 == 0)
                        count1 = 1;
                    P1.setZ(cd.getZ());
                }

        }

        // The line is rebuilt from the two end points whose heights were just adjusted.
        fittedLine = new OLine3D(P0, P1, true);





        /**** auto detect rails (left and right) ****/

        SingleRailSegmentEmbedded segment = new SingleRailSegmentEmbedded(fittedLine,0,inliers,railWidth);


        // Read back from the segment, which stores the fitted line it was built with.
        track = segment.getTrack();

        // The start and end points of the track, where the two cross-section planes are placed.
        OPoint3D amnt = track.getPoint0();
        OPoint3D avl = track.getPoint1();

        /**** create cross section planes ****/

        OPlane3D P1amnt = PlaneUtils.createVertical(track, amnt);
        OPlane3D P1vl = PlaneUtils.createVertical(track, avl);

        // Both planes are normalized before distances to them are measured.
        P1amnt = PlaneUtils.normalizePlane(P1amnt);
        P1vl = PlaneUtils.normalizePlane(P1vl);

        /**** compute cross section curves ****/

        List<Coord3dDouble> trackAmnts = new ArrayList<Coord3dDouble>();
        List<Coord3dDouble> trackAvls = new ArrayList<Coord3dDouble>();

        // Largest distance from a plane for a point to belong to that plane's cross section.
        double margin = detector.params._planeThickness;

        // A point close to both planes goes only to the start plane because of the else; points
        // are converted to plane coordinates here, while detectRailSegment converts them after
        // filtering.
        for(Coord3dDouble c : inliers) {
            OPoint3D p0 = OPoint3D.fromCoordinate(c, true);
            if(P1amnt.getDistance(p0) <= margin) {
                trackAmnts.add(PlaneUtils.convertToPlaneCoordinate(P1amnt, c));
            }
            else
            if(P1vl.getDistance(p0) <= margin) {
                trackAvls.add(PlaneUtils.convertToPlaneCoordinate(P1vl, c));
            }
        }

        // Diagnostic output only.
        UtilsEmbedded.print(true," **** track length = "+track.getLength());



        if(P1amnt == null)
            UtilsEmbedded.print(true," **** plane 0 == null");
        if(P1vl == null)
            UtilsEmbedded.print(true," **** plane 1 == null");

        // These checks only print; execution continues either way.
        if(P1amnt.getLineIntersection(track) == null)
            UtilsEmbedded.print(true," **** plane 0 line intersection == null");
        if(P1vl.getLineIntersection(track) == null)
            UtilsEmbedded.print(true," **** plane 1 line intersection == null");

        /**** median toble position ****/

        OPoint3D pAmnt = PlaneUtils.convertToPlanePoint(P1amnt, P1amnt.getLineIntersection(track));
        // Where the track crosses each plane, in plane coordinates, is the center from which
        // corners are searched.
        OPoint3D pAvl = PlaneUtils.convertToPlanePoint(P1vl, P1vl.getLineIntersection(track));


        /**** compute toble corners ****/

        Coord3dDouble[] leftSides = detectCornersNear(pAmnt, trackAmnts, railWidth, trackThickness,tobleDetectionMargin,detector);//left,center,right
        // Each call returns three plane-coordinate points ordered left, center, right.
        Coord3dDouble[] rightSides = detectCornersNear(pAvl, trackAvls, railWidth, trackThickness,tobleDetectionMargin,detector);

        // Converted back to world coordinates, so that pairing index k from the start and end
        // planes gives side line k.
        Coord3dDouble[] leftSides3D = PlaneUtils.convertFromPlaneCoordinates(P1amnt, leftSides);
        Coord3dDouble[] rghtSides3D = PlaneUtils.convertFromPlaneCoordinates(P1vl, rightSides);





        /**** compute left and right tracks ****/

        segment.setSideTracks(OLine3D.fromCoordinates(leftSides3D[0], rghtSides3D[0]),
                OLine3D.fromCoordinates(leftSides3D[1], rghtSides3D[1]),
                OLine3D.fromCoordinates(leftSides3D[2], rghtSides3D[2]));

        return segment;

    }

    /**
     * Scores a candidate line by height contrast: the mean Z of points within railWidth/2 of the
     * line minus the mean Z of points between railWidth/2 and 1.5·railWidth, taken as an absolute
     * value. For example, means of 10.2 and 10.0 score 0.2. An empty band gives a 0/0 division and
     * so a NaN score.
     */
    private static double computeZGap(OLine3D candLine, List<Coord3dDouble> inliers, double railWidth) {

        double node = 0;
        double endR = 0;
        int nodeCount = 0;
        int endCount = 0;

        for(Coord3dDouble c2:inliers) {


            OPoint3D p3d = OPoint3D.fromCoordinate(c2, true);

            // Distance to the 3D line, so a point's height also affects which band it falls in.
            double dist = candLine.getDistance(p3d);


            // The bands do not overlap because of the else-if; points beyond 1.5·railWidth are
            // ignored.
            if(dist <= railWidth * 0.5) {
                node += c2.getZ();
                nodeCount++;
            } else
            if(dist <= railWidth * 1.5 ) {
                endR += c2.getZ();
                endCount++;
            }

        }

        return Math.abs(node / (1 * nodeCount) - endR / (1 * endCount));
    }


    /**
     * Moves each of two lines t[0] and t[1] up or down so that its midpoint Z equals the mean Z of
     * the points near it in plan. t needs at least two elements. For example, a point mean of 5.3
     * and a midpoint at 5.0 raise that line by 0.3.
     */
    protected static OLine3D[] moveInZ(OLine3D[] t, List<Coord3dDouble> i, double m) {

        List<Coord3dDouble> c0 = new ArrayList<Coord3dDouble>();
        List<Coord3dDouble> c1 = new ArrayList<Coord3dDouble>();

        for(Coord3dDouble c:i) {

            // distance2D ignores height, so only horizontal closeness to the projected point
            // counts.
            double x0 = t[0].getProjectionPoint(OPoint3D.fromCoordinate(c, false)).getDistance2D(OPoint3D.fromCoordinate(c, false));
            double x1 = t[1].getProjectionPoint(OPoint3D.fromCoordinate(c, false)).getDistance2D(OPoint3D.fromCoordinate(c, false));

            // The limit is strict at m/2, and a point near both lines is assigned only to t[0].
            if(x0 < m * 0.5)
                c0.add(c);
            else if(x1 < m * 0.5)
                c1.add(c);


        }

        double z0 = Statistics.getAverageZ(c0);
        double z1 = Statistics.getAverageZ(c1);


        // The height shift is measured at the line's midpoint (parameter 0.5).
        double dz0 = z0 - t[0].getPoint(0.5).getZ();
        double dz1 = z1 - t[1].getPoint(0.5).getZ();

        OLine3D[] result = new OLine3D[]{UtilsEmbedded.moveLineZ(t[0], dz0), UtilsEmbedded.moveLineZ(t[1], dz1)};

        return result;


    }




    /**********************************************************************************************************************************************************
     * GETTERS
     *********************************************************************************************************************************************************/

    protected Coord3dDouble getEnd() {

       // After correctDirection this end may have been the start before the swap.
       return track.getPoint1().getCoordinate();

    }


    protected double getAngle() {
        return angle;
    }


    protected Coord3dDouble getPointAhead() {
        // Look-ahead position: the track evaluated at parameter 2, compared with 0.5, which gives
        // the midpoint elsewhere.
        return track.getPoint(2).getCoordinate();
    }

    /**
     * Projects this track's start and end onto the other segment's track, and reverses this track
     * if the start lands further along, so both run the same way; railCoords and sideTracks keep
     * their order.
     */
    protected void correctDirection(SingleRailSegmentEmbedded singleRailSegmentEmbedded) {

        Coord3dDouble[] trackA = new Coord3dDouble[]{track.getPoint0().getCoordinate(),track.getPoint1().getCoordinate()};

        OLine3D singleLine = singleRailSegmentEmbedded.track;
        double d0 = singleLine.getProjection(OPoint3D.fromCoordinate(trackA[0], false));
        double d1 = singleLine.getProjection(OPoint3D.fromCoordinate(trackA[1], false));

        if(d0 > d1)
            track = track.swapDirection();
    }




    /**
     * Returns the same line object as getTrack.
     */
    protected OLine3D getDirection() {
        return track;
    }




    /**********************************************************************************************************************************************************
     * DETECTION
     *********************************************************************************************************************************************************/




    private void fitRailCoordinates(List<Coord3dDouble> i,double m) {

        // Diagnostic only; the next statement still uses track.
        if(track == null)
            UtilsEmbedded.print(true," *** this track == null");

        // Sample points at the track's start, middle and end, replaced one by one below.
        Coord3dDouble[] segmentPoints = new Coord3dDouble[]{track.getPoint0().getCoordinate(),track.getPoint(0.5).getCoordinate(),track.getPoint1().getCoordinate()};

        // For each sample, the inliers within 3D distance m (the rail width passed in) are
        // gathered, and UtilsEmbedded.getTopZ of them replaces the sample.
        for(int k=0;k<3;k++) {

            List<Coord3dDouble> trimmedPoints = new ArrayList<Coord3dDouble>();
            Coord3dDouble reference = segmentPoints[k];

            for(Coord3dDouble c:i) {

                double d = CoordinateUtils.distance3D(c, reference);

                // The test is strict, so a point at exactly distance m is left out.
                if(d < m)
                    trimmedPoints.add(c);


            }

            Coord3dDouble representativePoint = UtilsEmbedded.getTopZ(trimmedPoints);
            segmentPoints[k] = representativePoint;



        }



        // railCoords is stored only when the middle sample found a point; the start or end entry
        // may still be null.
        if(segmentPoints[1] == null)
            return;

        railCoords = segmentPoints;


    }

    protected Coord3dDouble getRailCenterCoord() {
        return railCoords[1];
    }

    protected Coord3dDouble getRailStartCoord() {
        // Null while railCoords has not been stored.
        if(railCoords == null)
            return null;
        return railCoords[0];
    }
    protected Coord3dDouble getRailEndCoord() {
        if(railCoords == null)
            return null;
        return railCoords[2];
    }

    /**
     * Extends the track from startSegment. coordinates[0] and [3] define the start plane and [1]
     * and [2] the end plane, so at least four coordinates are needed, and startSegment's track
     * must cross both planes. Returns null when either cross section gives no track position.
     */
    protected static SingleRailSegmentEmbedded detectRailSegment(List<Coord3dDouble> inliers, Coord3dDouble coordinates[], SingleRailSegmentEmbedded startSegment,RailDetector detector,boolean isVerbose) {

        double margin = detector.params._planeThickness;
        double step = detector.params._repos_tracks_step;
        double stepMax = detector.params._repos_tracks_step_max;
        double ep_margin = detector.params._repos_ground_margin_embedded;
        double rg = detector.params._railTrackWidth;
        double rgContext = detector.params._railTrackContext;
        double trackThickness = detector.params._trackThickness;
        double tobleDetectionMargin = detector.params._trackProxDist;


        /**** create planes ****/


        OPoint3D p30 = OPoint3D.fromCoordinate(coordinates[0], true);
        // The start plane passes through coordinates[0] and coordinates[3].
        OPoint3D p31 = OPoint3D.fromCoordinate(coordinates[3], true);

        // third point straight above the first one, making the plane vertical
        OPoint3D p32 = new OPoint3D(p30.getX(), p30.getY(), p30.getZ()+1, true);

        // Three points with the third straight above the first give a vertical plane through the
        // two ground points.
        OPlane3D trackPlane0 = new OPlane3D(p30, p31, p32);



        /**** create planes ****/

        p30 = OPoint3D.fromCoordinate(coordinates[1], true);
        p31 = OPoint3D.fromCoordinate(coordinates[2], true);

        p32 = new OPoint3D(p30.getX(), p30.getY(), p30.getZ()+1, true);

        // The end plane passes through coordinates[1] and coordinates[2] in the same way.
        OPlane3D trackPlane1 = new OPlane3D(p30, p31, p32);


        OPlane3D P1amnt = PlaneUtils.normalizePlane(trackPlane0);
        OPlane3D P1vl = PlaneUtils.normalizePlane(trackPlane1);



        /**** compute cross section curves ****/

        List<Coord3dDouble> trackAmnts = new ArrayList<Coord3dDouble>();
        List<Coord3dDouble> trackAvls = new ArrayList<Coord3dDouble>();


        // Points near both planes go only to the start plane; they stay in world coordinates until
        // after this split.
        for(Coord3dDouble c : inliers) {
            OPoint3D p0 = OPoint3D.fromCoordinate(c, true);
            if(P1amnt.getDistance(p0) <= margin) {
                trackAmnts.add(c);
            }
            else
            if(P1vl.getDistance(p0) <= margin) {
                trackAvls.add(c);
            }
        }


        /**** compute median toble position ****/


        trackAmnts = PlaneUtils.convertToPlaneCoordinates(P1amnt,trackAmnts);
        // The cross-section points are filtered by RailSegment.cleanCoordinates2D with the step
        // and the ground margin before the search.
        trackAmnts = RailSegment.cleanCoordinates2D(trackAmnts, step, ep_margin);

        // The search starts where the earlier segment's track crosses this plane, in plane
        // coordinates.
        OPoint3D startingPoint = PlaneUtils.convertToPlanePoint(P1amnt, P1amnt.getLineIntersection(startSegment.getTrack()));

        UtilsEmbedded.print(isVerbose," FIT TRACK 0 ");

        OPoint3D pAmnt = findBestTrackPoint(trackAmnts,startingPoint,rg,rgContext,step,stepMax,isVerbose);


        // An empty cross section, or one where averaging finds nothing, rejects the whole segment.
        if(pAmnt == null) {
            UtilsEmbedded.print(isVerbose," FIT TRACK 0 == NULL");
            return null;
        }


        trackAvls = PlaneUtils.convertToPlaneCoordinates(P1vl, trackAvls);
        trackAvls = RailSegment.cleanCoordinates2D(trackAvls, step, ep_margin);

        // The same search is run on the end plane, starting from the earlier track's crossing
        // there.
        OPoint3D pAvl = findBestTrackPoint(trackAvls,PlaneUtils.convertToPlanePoint(P1vl, P1vl.getLineIntersection(startSegment.getTrack())),rg,rgContext,step,stepMax,isVerbose);


        if(pAvl == null)
            return null;


        if(pAmnt == null || pAvl == null) {
            return null;
        }
        else {

            /**** compute toble corners ****/

            Coord3dDouble[] leftSides = detectCornersNear(pAmnt, trackAmnts, rg, trackThickness,tobleDetectionMargin,detector);//left,center,right
            // Corners are searched around the two best positions, using the cleaned cross
            // sections.
            Coord3dDouble[] rightSides = detectCornersNear(pAvl, trackAvls, rg, trackThickness,tobleDetectionMargin,detector);



            /**** create track segment ****/

            OPoint3D P0L = PlaneUtils.convertFromPlanePoint(P1amnt, pAmnt);
            // The new track joins the two best positions, converted back to world coordinates.
            OPoint3D P1L = PlaneUtils.convertFromPlanePoint(P1vl, pAvl);


            OLine3D segmentTrack = OLine3D.fromPoints(P0L, P1L);


            /**** compute left and right tracks ****/


            leftSides = PlaneUtils.convertFromPlaneCoordinates(P1amnt, leftSides);
            rightSides = PlaneUtils.convertFromPlaneCoordinates(P1vl, rightSides);

            // Side line k joins corner k of the start plane to corner k of the end plane.
            OLine3D leftTrack = OLine3D.fromCoordinates(leftSides[0], rightSides[0]);
            OLine3D centerTrack = OLine3D.fromCoordinates(leftSides[1], rightSides[1]);
            OLine3D rightTrack = OLine3D.fromCoordinates(leftSides[2], rightSides[2]);

            /**** create segment ****/

            SingleRailSegmentEmbedded newTrack = new SingleRailSegmentEmbedded(segmentTrack, 0, inliers,rg);

            // Side tracks are attached after the constructor has already sampled railCoords from
            // the inliers.
            newTrack.setSideTracks(leftTrack, centerTrack, rightTrack);

            return newTrack;

        }


    }

    /**
     * Searches along X in plane coordinates for the best track position. It starts at median,
     * scores it with computeSideOffset, then tries offsets ±step, ±2·step and so on up to stepMax,
     * keeping any candidate with a higher score. A candidate is scored only if it has more than a
     * quarter of the starting point's count within rg/2. For example, step 0.05 and stepMax 0.2
     * try ±0.05 … ±0.2, though accumulated rounding can drop the last one.
     */
    private static OPoint3D findBestTrackPoint(List<Coord3dDouble> trackAmnts, OPoint3D median, double rg, double rgContext,double step,double stepMax,boolean isVerbose) {

        if(trackAmnts == null || trackAmnts.isEmpty())
            return null;

        double pbOffset = 0.0;


        OPoint3D tProposition = median;
        double bestOffset = computeSideOffset(trackAmnts, tProposition, rg, rgContext);


        // Point count near the starting guess, used as the density reference: with 40 points a
        // candidate needs more than 10; with 0, any single point is enough.
        int mednodes = countNearbyCoords(median, trackAmnts, rg * 0.5);


        double xp = step;
        while(xp <= stepMax) {

            // Candidates keep the median's Y and take Z 0, so only X varies in the search.
            OPoint3D candidate = new OPoint3D(median.getX() + xp, median.getY(), 0.0, true);

            int nodesR = countNearbyCoords(candidate, trackAmnts, rg * 0.5);


            if(nodesR > mednodes * 0.25) {

                pbOffset = computeSideOffset(trackAmnts, candidate, rg, rgContext);

                if(pbOffset > bestOffset) {
                    bestOffset = pbOffset;
                    tProposition = candidate.copy(true);
                }
            }

            candidate = new OPoint3D(median.getX() - xp, median.getY(), 0.0, true);

            int nodesL = countNearbyCoords(candidate, trackAmnts, rg * 0.5);

            if(nodesL > mednodes * 0.25) {

                pbOffset = computeSideOffset(trackAmnts, candidate, rg, rgContext);

                if(pbOffset > bestOffset) {
                    bestOffset = pbOffset;
                    tProposition = candidate.copy(true);
                }

            }



            xp += step;

        }


        // averageCenterPoint below may still return null when no point lies within rg/2 of the
        // chosen X.
        if(tProposition == null)
            return null;
        else {

            tProposition = averageCenterPoint(trackAmnts, tProposition, rg);

            return tProposition;

        }

    }

    /**
     * Counts points whose X differs from the given point's X by less than d; Y and Z are ignored.
     */
    private static int countNearbyCoords(OPoint3D tProposition, List<Coord3dDouble> trackAmnts, double d) {

        int i = 0;

        for(Coord3dDouble c2:trackAmnts) {
            if(Math.abs(c2.getX()-tProposition.getX()) < d)
                i++;
            else if(Math.abs(c2.getX()-tProposition.getX()) < d )
                i++;
        }

        return i;
    }

    /**
     * Splits the points by X around the proposal: a center band |dx| ≤ rg/2 and side bands up to
     * rgContext further out, with everything else skipped. It keeps the lowest center-band Y in
     * n_z, the left side's Y sum in n_y (counted by e_i) and the right side's in e_y (counted by
     * n_i). The score is how far the side means sit above n_z. Both sides are used when each count
     * is more than half the other; otherwise only the more populated side counts. For example, n_z
     * 0, left mean 0.15 over 10 points and right mean 0.12 over 8 points give 0.27; with only 3
     * right points the score is just 0.15.
     */
    private static double computeSideOffset(List<Coord3dDouble> trackAmnts, OPoint3D tProposition, double rg, double rgContext) {

        double n_y = 0; //node
        double e_y = 0; //endRail
        Double n_z = null;
        int n_i = 0, e_i = 0, n_zi = 0;


        for(Coord3dDouble c2:trackAmnts) {

            // A point at exactly rg/2 from the proposal counts as center band, and one at exactly
            // rg/2 + rgContext still counts as side.
            if(c2.getX() < tProposition.getX() - rg * 0.5 - rgContext || c2.getX() > tProposition.getX() + rg * 0.5 + rgContext)
                continue;
            else
                if(c2.getX() < tProposition.getX() - rg * 0.5) {
                    n_y += c2.getY();
                    e_i++;
                }
                else
                if(c2.getX() > tProposition.getX() + rg * 0.5) {
                    e_y += c2.getY();
                    n_i++;
                }
                else {
                    if(n_z == null || c2.getY() < n_z) {
                        n_z = c2.getY();
                    }
                    n_zi++;

                }



        }

        // A zero count makes its average NaN here, but the branches below use an average only when
        // its count is nonzero.
        n_y = n_y / (1 * e_i);
        e_y = e_y / (1 * n_i);


        double pbOffset = 0;

        // An empty center band scores 0, so such a candidate never beats a positive score.
        if(n_zi == 0) //nothing has been found
            pbOffset = 0;
        else
            if(e_i != 0 && n_i != 0) {

                // Equal nonzero counts always take this branch, since each is more than half of
                // the other.
                if(e_i > n_i * 0.5 && n_i > e_i * 0.5) //try to match both sides

                    pbOffset = n_y - n_z + (e_y - n_z);
                else
                    if(e_i > n_i) //match left side
                        pbOffset = n_y - n_z;
                    else  //match right side
                        if(n_i > e_i)
                            pbOffset = e_y - n_z;


            } else
                if(e_i != 0)
                    pbOffset = n_y - n_z;
                else if(n_i != 0)
                    pbOffset = e_y - n_z;

        return pbOffset;
    }


    /**
     * Refines the chosen position. It keeps the points within rg/2 in X and returns a point whose
     * X is their mean, whose Y is their lowest Y, and whose Z is the proposal's. For example, X
     * values 1.0, 1.1 and 1.3 give X ≈ 1.133.
     */
    private static OPoint3D averageCenterPoint(List<Coord3dDouble> trackAmnts, OPoint3D tProposition, double rg) {

        if(trackAmnts == null || trackAmnts.isEmpty())
            return null;

        List<Coord3dDouble> contextCoordinates = new ArrayList<Coord3dDouble>();

        for(Coord3dDouble c2:trackAmnts) {


            if(Math.abs(c2.getX()-tProposition.getX())<=rg*0.5)
                contextCoordinates.add(c2);
        }

        if(contextCoordinates.isEmpty())
            return null;

        SpatialBounds bds = PointsUtils.getBounds(contextCoordinates);

        /***** compute mean x *****/

        double m_x_node = 0;

        for(Coord3dDouble c2:contextCoordinates) {
            m_x_node += c2.getX();
        }

        m_x_node = m_x_node / (1 * contextCoordinates.size());


        OPoint3D p = new OPoint3D(m_x_node, bds.getMinY(), tProposition.getZ(), true);

        return p;

    }

    /**
     * Keeps the points within tobleDistX in X, and strictly within tobleDistY in Y, of center. It
     * reduces them to the cluster returned by RailSegment.getCluster, then picks corners. Both
     * callers pass the rail width as the X window and the track thickness as the Y window.
     */
    private static Coord3dDouble[] detectCornersNear(OPoint3D center, List<Coord3dDouble> amnt, double tobleDistX, double tobleDistY,double tobleDetectionMargin,RailDetector detector) {


        List<Coord3dDouble> tCoordinates = new ArrayList<Coord3dDouble>();


        for(Coord3dDouble c:amnt) {

            double dx = Math.abs(center.getX()-c.getX());

            if(dx <= tobleDistX && Math.abs(center.getY()-c.getY())<tobleDistY)
                tCoordinates.add(c);


        }


        tCoordinates = RailSegment.getCluster(tCoordinates, tobleDetectionMargin, detector.getProgressMonitor());


        return findCorners(tCoordinates);
    }

    /**
     * Takes the cluster's bounding box and three reference points at min X, center X and max X,
     * all at min Y. Each slot gets the point nearest its reference in 2D, and the first point wins
     * a tie because the test is strict. The list must hold at least one point, or the slots stay
     * null.
     */
    private static Coord3dDouble[] findCorners(List<Coord3dDouble> tCoordinates) {

        SpatialBounds bds = PointsUtils.getBounds(tCoordinates);

        Coord2dDouble ref0 = new Coord2dDouble(bds.getMinX(), bds.getMinY());
        Coord2dDouble ref1 = new Coord2dDouble(bds.getCenterX(), bds.getMinY());
        Coord2dDouble ref2 = new Coord2dDouble(bds.getMaxX(), bds.getMinY());

        Coord3dDouble[] tps = new Coord3dDouble[]{null,null,null};
        double[] tds = new double[]{0,0,0};

        for(Coord3dDouble tp : tCoordinates) {

            //far left
            double td0 = CoordinateUtils.distance2D(tp, ref0);

            if(tps[0] == null || td0 < tds[0]) {
                tds[0] = td0;
                tps[0] = tp;
            }

            //center
            double td1 = CoordinateUtils.distance2D(tp, ref1);

            if(tps[1] == null || td1 < tds[1]) {
                tds[1] = td1;
                tps[1] = tp;
            }

            //far right
            double td2 = CoordinateUtils.distance2D(tp, ref2);

            if(tps[2] == null || td2 < tds[2]) {
                tds[2] = td2;
                tps[2] = tp;
            }

        }

        // Z is cleared on the chosen coordinate objects themselves, which are elements of
        // tCoordinates.
        tps[0].setZ(0);
        tps[1].setZ(0);
        tps[2].setZ(0);

        // The center corner is rebuilt midway in X between the left and right corners, keeping the
        // Y of the point nearest the box center: left X 0.0 and right X 1.4 give 0.7.
        tps[1] = new OPoint3D(0.5*(tps[0].getX()+tps[2].getX()), tps[1].getY(), 0, true).getCoordinate();


        return tps;
    }


}
