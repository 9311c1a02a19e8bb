/*
 * Finds and follows a pair of rail tracks in a point cloud, one segment at a time, and keeps each
 * result as a left and a right OLine3D plus, per track, three lines through the left corner,
 * centre and right corner of the track top. detectRailSegment0 starts from four seeds: it shifts
 * two seed lines sideways to the position of best height contrast, lifts their ends to the local
 * highest z, and then searches the track points in vertical planes through the two segment ends.
 * detectRailSegment and fitToDistance instead take the previous segment, cut the coordinates
 * inside the seed polygon into two end planes, and place the tracks where the previous ones cross
 * those planes, refined by fitTrack2D or by a shift test. Work inside a plane uses the coordinates
 * from PlaneUtils, where most 2D helpers compare y values as heights, and results are converted
 * back with the same plane before lines are built.
 */
package com.torvibex.app.ext.feature_detection.rails;

import com.torvibex.app.ext.feature_detection.math_tools.Clustering;
import com.torvibex.app.ext.feature_detection.math_tools.LineUtils;
import com.torvibex.app.ext.feature_detection.math_tools.PlaneUtils;
import com.torvibex.app.ext.feature_detection.math_tools.PointsUtils;
import com.torvibex.app.ext.feature_detection.math_tools.Vector;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPlane3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.tool.Strings;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The purpose of this class is to detect rail tracks.
 * <p>
 * In the first steps, the methods will detect the tracks for the first track segments.
 * <p>
 * In the following steps, the methods will track the previous track positions.
 * <p>
 * The tracks are represented by OLine3D
 */
public class RailSegment {

    //**************************************************************************
    /**
     * RailSegment is defined by its left track, its right track and an angle.
     */
    private OLine3D leftTrack;
    /**
     * Each track runs from its point in the first end plane (point0) to its point in the second
     * end plane (point1); getEnds and getDirection rely on that order, and correctDirection may
     * reverse both tracks together.
     */
    private OLine3D rightTrack;
    /**
     * Every construction in this file passes 0 here; getAngle only returns it.
     */
    private double angle;

    //**************************************************************************

    /**
     * Constructor.
     */
    public RailSegment(OLine3D left,
            OLine3D right, double angle) {
        // The given lines are stored as references without validation; a null track makes getEnds,
        // getDirection and getIntermediateResults fail, while getDistRails returns 0.
        this.leftTrack = left;
        this.rightTrack = right;
        this.angle = angle;
    }



    //**************************************************************************

    /**
     * Get the left track
     */
    protected OLine3D getLeftTrack() {
        // Returns the stored line itself, so a caller that changes it changes this segment.
        return leftTrack;
    }

    /**
     * get the right track
     */
    protected OLine3D getRightTrack() {
        return rightTrack;
    }

    //**************************************************************************
    // Tracks Points
    
    /**
     * Left track points definition.
     */
    private OLine3D[] leftTrackPoints;

    /**
     * Right track points definition.
     */
    private OLine3D[] rightTrackPoints;    
    
    /**
     * Set left track points
     */
    private void setLeftTrackPoints(OLine3D line1, OLine3D line2, OLine3D line3) {
        // Index order matters: the representation getters read index 0 for OUTSIDE, index 2 for
        // INSIDE and index 1 for any other selection, and every caller puts the line through the
        // centre points at index 1.
        leftTrackPoints = new OLine3D[]{line1, line2, line3};
    }

    /**
     * Set right track points
     */
    private void setRightTrackPoints(OLine3D line1, OLine3D line2, OLine3D line3) {
        // Callers store the right-track lines in mirrored corner order (right corner, centre, left
        // corner), so index 0 and index 2 refer to opposite plane sides for the two tracks.
        rightTrackPoints = new OLine3D[]{line1, line2, line3};
    }    

    /**
     * Get left track representation point
     */
    protected Coord3dDouble getLeftTrackRepresentationPoint(double position, String selection) {
        // Stays null for segments built by fitToDistance, which never sets track points, and for
        // any segment created only through the constructor.
        if (leftTrackPoints == null) {
            return null;
        }
        // Example: OUTSIDE returns the point on the index-0 line at the given position; 0.5 is
        // used elsewhere in this file for a line's midpoint.
        if (Strings.areEqual(selection, ParamsDefinition.SELECTION_TRACK_POINT_OUTSIDE)) {
            return leftTrackPoints[0].getPoint(position).getCoordinate();
        } else if (Strings.areEqual(selection, ParamsDefinition.SELECTION_TRACK_POINT_INSIDE)) {
            return leftTrackPoints[2].getPoint(position).getCoordinate();
        } else {
            return leftTrackPoints[1].getPoint(position).getCoordinate();
        }
    }

    /**
     * Get right track representation point
     */
    protected Coord3dDouble getRightTrackRepresentationPoint(double position, String selection) {
        // Same selection rule as for the left track, applied to the mirrored right-track array.
        if (rightTrackPoints == null) {
            return null;
        }
        if (Strings.areEqual(selection, ParamsDefinition.SELECTION_TRACK_POINT_OUTSIDE)) {
            return rightTrackPoints[0].getPoint(position).getCoordinate();
        } else if (Strings.areEqual(selection, ParamsDefinition.SELECTION_TRACK_POINT_INSIDE)) {
            return rightTrackPoints[2].getPoint(position).getCoordinate();
        } else {
            return rightTrackPoints[1].getPoint(position).getCoordinate();
        }
    }    
    
    //**************************************************************************    
    // Static methods
    
    /**
     * Search first rail track segment.
     * <p>
     * Two lines are created from the seed points and, if a rail distance is
     * given, moved closer to respect it. The lines are then shifted along the
     * diagonal to the position with the best height contrast.
     * <p>
     * The track ends get the highest z found around them, and the track points
     * are searched in the planes through the segment ends.
     *
     * @return RailSegment, or null if cancelled or the height difference is too small.
     */
    protected static RailSegment detectRailSegment0( 
            List<Coord3dDouble> coordinates,
            Coord3dDouble[] seeds,  RailDetector detector) {

        // A null distance means no spacing correction; the lines then keep the spacing given by
        // the seeds.
        Double distanceRails = detector.params._distanceTracks;
        
        double _railTrackWidth = detector.params._railTrackWidth;
        double _trackThickness = detector.params._trackThickness;
        double trackProxDist = detector.params._trackProxDist;
        double repos_tracks_step = detector.params._repos_tracks_step;
        double repos_tracks_step_max = detector.params._repos_tracks_step_max;

        //1 create LINES from 4 selected POINTS         
        OLine3D[] newLines3D = Utils.createFirstLines(seeds);

        // 2 move LINES closer, to respect distanceRails, if a distance is given
        double distance = newLines3D[0].getPoint(0.5).getDistance2D(newLines3D[1].getPoint(0.5));        
        // delta is the excess 2D distance between the two line midpoints; for midpoints 1.60 apart
        // and a wanted distance of 1.435, moveLinesCloser receives 0.165.
        if (distanceRails != null) {
            double delta = distance - distanceRails;
            newLines3D = Utils.moveLinesCloser(newLines3D, delta);
        }

        //3 move
        
        // 3.1. big step for move
        
        // vector on diagonal, from 0 to 1
        Vector vector = Vector.fromOPoints2D(
            newLines3D[0].getPoint(0.5).to2D(),
            newLines3D[1].getPoint(0.5).to2D() );

        //normalize the vector
        vector.normalize();

        // move the 2 lines in the same dirrection
        // search for x and y the best position
        
        OLine3D[] bestLines = null;
        // bestDiffZ starts at 0, but the bestLines == null test makes the first tested position
        // the best one whatever its contrast, including NaN from measureTrackContrast.
        double bestDiffZ = 0;
        double m_search = 0;


        // Both lines are moved by the same vector, so their spacing is kept and only their
        // sideways position changes. With step 0.05 and max 0.2, the offsets 0, 0.05, 0.10, 0.15
        // are tested here and -0.05, -0.10, -0.15 in the next loop; the step must be positive for
        // these loops to end.
        while (m_search < repos_tracks_step_max) {
            OLine3D[] currentLines = Utils.moveLines(newLines3D, Utils.multiplyBy(vector, m_search));
            double currentDiffZ = measureTrackContrast(currentLines, coordinates, _railTrackWidth);
            if (bestLines == null || currentDiffZ > bestDiffZ) {
                bestLines = currentLines;
                bestDiffZ = currentDiffZ;
            }
            m_search = m_search + repos_tracks_step;
        }
        // Restarting at one step, not at 0, keeps the unmoved position from being tested twice;
        // with the strict comparison a tie keeps the earlier candidate.
        m_search = repos_tracks_step;
        while (m_search < repos_tracks_step_max) {
            OLine3D[] currentLines = Utils.moveLines(newLines3D, Utils.multiplyBy(vector, m_search * (-1.0)));
            double currentDiffZ = measureTrackContrast(currentLines, coordinates, _railTrackWidth);
            if (bestLines == null || currentDiffZ > bestDiffZ) {
                bestLines = currentLines;
                bestDiffZ = currentDiffZ;
            }
            m_search = m_search + repos_tracks_step;
        }

        //--------------------------------------------------------------------------------------
        
        newLines3D = bestLines;
        
        // Checked between stages so that a stop or cancel request ends detection with null before
        // the costly passes over the coordinates.
        if(detector.monitorStopOrCancel())
            return null;
        
        // The z of these four end points is overwritten below with the highest nearby z.
        OPoint3D p1 = newLines3D[0].getPoint0().copy(true);
        OPoint3D p1b = newLines3D[0].getPoint1().copy(true);
        
        OPoint3D p2 = newLines3D[1].getPoint0().copy(true);
        OPoint3D p2b = newLines3D[1].getPoint1().copy(true);
        
        //--------------------------------------------------------------------------------
        boolean p1ok = false;
        boolean p1bok = false;
        boolean p2ok = false;
        boolean p2bok = false;
        
        // Each box spans half a track width on either side in x and y and nothing in z; only
        // contains2D is used, so the height of a coordinate does not limit the selection.
        SpatialBounds sp1 = SpatialBounds.fromCoordinate(p1.getCoordinate(), _railTrackWidth*0.5, _railTrackWidth*0.5, 0);
        SpatialBounds sp1b = SpatialBounds.fromCoordinate(p1b.getCoordinate(), _railTrackWidth*0.5, _railTrackWidth*0.5, 0);
            
        SpatialBounds sp2 = SpatialBounds.fromCoordinate(p2.getCoordinate(), _railTrackWidth*0.5, _railTrackWidth*0.5, 0);
        SpatialBounds sp2b = SpatialBounds.fromCoordinate(p2b.getCoordinate(), _railTrackWidth*0.5, _railTrackWidth*0.5, 0);
        
        // give each track end the highest z around it
        for(Coord3dDouble c : coordinates) {
            // A coordinate may fall in several boxes and then updates each end. The ok flag makes
            // the first coordinate found replace the line's own z even when lower; later ones
            // replace it only when higher. Example: z values 10.2, 10.5, 10.4 in a box give 10.5,
            // and an end with no coordinate keeps its moved-line z.
            if(sp1.contains2D(c)) {
                if(!(p1ok) || (c.getZ() > p1.getZ())) {
                    if(!(p1ok)) {
                        p1ok = true;
                    }
                    p1.setZ(c.getZ());                    
                }
            }
            if(sp1b.contains2D(c)) {
                if(!(p1bok) || (c.getZ() > p1b.getZ())) {
                    if(!(p1bok)) {
                        p1bok = true;
                    }
                    p1b.setZ(c.getZ());
                }
            }
            if(sp2.contains2D(c)) {
                if(!(p2ok) || (c.getZ() > p2.getZ())) {
                    if(!(p2ok)) {
                        p2ok = true;
                    }
                    p2.setZ(c.getZ());
                }
            }
            if(sp2b.contains2D(c)) {
                if(!(p2bok) || (c.getZ() > p2b.getZ())) {
                    if(!(p2bok)) {
                        p2bok = true;
                    }
                    p2b.setZ(c.getZ());
                }
            }            
        }
        
        
        
        //-----------------------------------------------------------------------------------

        newLines3D = new OLine3D[]{new OLine3D(p1, p1b, true),
            new OLine3D(p2, p2b, true)};
        
        if(detector.monitorStopOrCancel())
            return null;
        
        //-----------------------------------------------------------------------------------
        



        // left track and right track
        RailSegment rs = null;
        boolean isLeft = LineUtils.isToLeft(LineUtils.to2D(newLines3D[1]), newLines3D[0].getPoint(0.5).to2D());
        if (isLeft) {
            rs = new RailSegment(newLines3D[0], newLines3D[1], 0);
        } else {
            rs = new RailSegment(newLines3D[1], newLines3D[0], 0);
        }
        
        
        // ------------------------------------------------------------------------------------
        //LEFT TRACK
        
        OPoint3D p0 = rs.getLeftTrack().getPoint0();
        
        // The plane goes through the first ends of both tracks and the point straight above the
        // left one, so it is a vertical plane across both tracks at the first segment end; the
        // second plane below does the same at the other end.
        OPoint3D  option1 = rs.getRightTrack().getPoint0();
        
        // The +1 in z only supplies a third point that is not on the line between the two track
        // ends; any other positive offset would give the same vertical plane, provided the two
        // ends differ in x or y.
        OPoint3D p3 = new OPoint3D(p0.getX(), p0.getY(), p0.getZ() + 1, true);
        OPlane3D plane1Left = new OPlane3D(p0, option1, p3);
        
        //-----
        
        OPoint3D p1Left = rs.getLeftTrack().getPoint1();
        
        OPoint3D  option2 = rs.getRightTrack().getPoint1();
        
        OPoint3D p4 = new OPoint3D(p1Left.getX(), p1Left.getY(), p1Left.getZ() + 1, true);
        OPlane3D plane2Left = new OPlane3D(p1Left, option2, p4);
                
        // ------------------------------------------------------------------------------------
        
        //normalise planes to left and right track
        plane1Left = PlaneUtils.normalizePlane(plane1Left);
        plane2Left = PlaneUtils.normalizePlane(plane2Left);
        
        
        // Coordinates farther than this from both end planes are ignored in the track-point
        // search.
        double planeThickness = detector.params._planeThickness;
        
        // get lef points and right points according to planeL1 and planeL2

        List<Coord3dDouble> planeLeftPoints =new ArrayList<>();
        List<Coord3dDouble> planeRightPoints = new ArrayList<>();
        
        OPoint3D pp = null;
        
        // Each coordinate goes into at most one list: one within planeThickness of both planes is
        // kept only for the first plane. Coordinates are converted into that plane's coordinates
        // at once, so the lists can be compared with the plane-converted track points below.
        for(Coord3dDouble cd : coordinates) {
            pp = OPoint3D.fromCoordinate(cd, true);
            
            if(plane1Left.getDistance(pp) <= planeThickness) {
                cd = PlaneUtils.convertToPlaneCoordinate(plane1Left, cd);
                planeLeftPoints.add(cd);
            }
            else if(plane2Left.getDistance(pp) <= planeThickness) {
                cd = PlaneUtils.convertToPlaneCoordinate(plane2Left, cd);
                planeRightPoints.add(cd);
            }
        }

        
        if(detector.monitorStopOrCancel())
            return null;
        
                
        // ------------------------------------------------------------------------------------
        //LEFT TRACK
        
        OPoint3D[] planeLeftTrack = new OPoint3D[2];
        // Index 0 holds where the left track crosses the first plane and index 1 where the right
        // track crosses it; planeRightTrack below holds the same pair for the second plane.
        planeLeftTrack[0]= plane1Left.getLineIntersection(rs.getLeftTrack());
        planeLeftTrack[1]= plane1Left.getLineIntersection(rs.getRightTrack());
        
        //convert left track to plane coordinate
        planeLeftTrack[0] = PlaneUtils.convertToPlanePoint(plane1Left, planeLeftTrack[0]);
        planeLeftTrack[1] = PlaneUtils.convertToPlanePoint(plane1Left, planeLeftTrack[1]);

        
        //-----
        OPoint3D[] planeRightTrack = new OPoint3D[2];
        planeRightTrack[0]= plane2Left.getLineIntersection(rs.getLeftTrack());
        planeRightTrack[1]= plane2Left.getLineIntersection(rs.getRightTrack());
        
        //convert right track to plane coordinate
        planeRightTrack[0] = PlaneUtils.convertToPlanePoint(plane2Left, planeRightTrack[0]);
        planeRightTrack[1] = PlaneUtils.convertToPlanePoint(plane2Left, planeRightTrack[1]);
        
  
        //********************************************************************************************        
        //now find trackleft Points
        
        Coord3dDouble[] trackPointL1=  findTrackPoints(planeLeftTrack[0], planeLeftPoints,
                _railTrackWidth, _trackThickness, trackProxDist, detector);
        
        // In these names the letter picks the plane (L for the first, R for the second) and the
        // digit the track (1 left, 2 right); each result is the top-left corner, centre and
        // top-right corner of the track cluster in plane coordinates.
        Coord3dDouble[] trackPointL2=  findTrackPoints(planeLeftTrack[1], planeLeftPoints,
                _railTrackWidth, _trackThickness, trackProxDist, detector);

        //now find trackright Points
        
        Coord3dDouble[] trackPointR1=  findTrackPoints(planeRightTrack[0], planeRightPoints,
                _railTrackWidth, _trackThickness, trackProxDist, detector);        
        
        Coord3dDouble[] trackPointR2=  findTrackPoints(planeRightTrack[1], planeRightPoints,
                _railTrackWidth, _trackThickness, trackProxDist, detector);
        
        // A null here means that no coordinate was found within three search steps of a track end,
        // so no segment is built.
        if (trackPointL1 == null || trackPointL2 == null || trackPointR1 == null || trackPointR2 == null) {
            return null;
        }
        
        
        //********************************************************************************************
       
        //convert to 3D
        //left track
        trackPointL1 = PlaneUtils.convertFromPlaneCoordinates(plane1Left, trackPointL1);
        // Converting with the same plane used for the forward conversion brings the points back to
        // world coordinates.
        trackPointL2 = PlaneUtils.convertFromPlaneCoordinates(plane1Left, trackPointL2);       
       
        //right track
        trackPointR1 = PlaneUtils.convertFromPlaneCoordinates(plane2Left, trackPointR1);
        trackPointR2 = PlaneUtils.convertFromPlaneCoordinates(plane2Left, trackPointR2);
        
        // frist  and last points for new tracks
        
        OLine3D m_left_track0 = OLine3D.fromCoordinates(trackPointL1[0], trackPointR1[0]);

        // Lines join matching indices of the two planes, so this one joins the centre points of
        // the left track; the line above joins its top-left corners and the next one its top-right
        // corners, whatever their variable names say.
        OLine3D m_left_track_inside = OLine3D.fromCoordinates(trackPointL1[1], trackPointR1[1]);
        
        OLine3D m_left_track_outside = OLine3D.fromCoordinates(trackPointL1[2], trackPointR1[2]);
        
        OLine3D m_right_track0 = OLine3D.fromCoordinates(trackPointL2[0], trackPointR2[0]);
            
        OLine3D m_right_track_inside = OLine3D.fromCoordinates(trackPointL2[1], trackPointR2[1]);
        
        OLine3D m_right_track_outside = OLine3D.fromCoordinates(trackPointL2[2], trackPointR2[2]);

        // The left track is stored as (top-left, centre, top-right) and the right track in the
        // reverse order, so OUTSIDE and INSIDE read opposite plane sides for the two tracks.
        rs.setLeftTrackPoints(m_left_track0, m_left_track_inside, m_left_track_outside);

        rs.setRightTrackPoints(m_right_track_outside, m_right_track_inside, m_right_track0);
        
        
        //final check rs
        double diffz = Utils.getMaxDiff(new OPoint3D[]{m_left_track_inside.getPoint(0.5),
                    m_right_track_inside.getPoint(0.5)}, coordinates, detector.params._railTrackWidth);

        // check maximum diff z, it must be high, to ensure that good rails have been selected
        if (diffz < detector.params._diff_z_min) {
            // The value Utils.getMaxDiff gives around the midpoints of the two centre lines must
            // reach _diff_z_min, otherwise the chosen lines are rejected as not standing clearly
            // above their surroundings.
            return null;
        }
        
        // The segment's own tracks are the z-lifted seed lines, not lines through the found track
        // points, and its angle is 0.
        return rs;
    }
    
    /**
     * Detect the next rail segment from the previous one.
     * <p>
     * The coordinates inside the seed region are split between the planes
     * through the two segment ends. In each plane the track positions of the
     * previous segment are fitted in 2D and the track points are searched.
     *
     * @return RailSegment, or null if the tracks could not be fitted
     */
    protected static RailSegment detectRailSegment(List<Coord3dDouble> coordinates,
           double segmentLength, Coord3dDouble[] seeds, RailSegment previousSegment, 
           RailDetector detector, boolean debugDecimator) {

        double _planeThickness = detector.params._planeThickness;
        double _railTrackWidth = detector.params._railTrackWidth;
        double _trackThickness = detector.params._trackThickness;
        double trackProxDist = detector.params._trackProxDist;
        
        //1 create Region using the seeds
        SPart sp = SPart.fromCoordinates(new Coord3dDouble[]{seeds[0], seeds[1], seeds[3], seeds[2]}, true);
        // The ring visits seeds[0], seeds[1], seeds[3], seeds[2], so its edges are 0-1 and 3-2
        // (the ends whose vertical planes are built below) plus 1-3 and 2-0.
        SPath path = SPath.fromPart(sp);

        // 2 select coordinates in region of input Seeds, save in List
        List<Coord3dDouble> coordinates_sub = new ArrayList<>();
        for (Coord3dDouble cd : coordinates) {
            // Only x and y are tested, so every height inside the polygon is kept.
            if (path.contains(cd.getX(), cd.getY())) {
                coordinates_sub.add(cd);
            }
        }

        // 3 calculate  planes PA to LEFT  TRACK and  PB to RIGHT TRACK
        //     create plane PA
        OPoint3D p0 = OPoint3D.fromCoordinate(seeds[0], true);
        OPoint3D p1 = OPoint3D.fromCoordinate(seeds[1], true);
        // Only gives a third point above p0 so that the plane through seeds[0] and seeds[1] is
        // vertical.
        OPoint3D p2 = new OPoint3D(p0.getX(), p0.getY(), p0.getZ() + 1, true); //any point with z to find the plane
        OPlane3D planeA = new OPlane3D(p0, p1, p2);
        
        //     create plane PB
        OPoint3D p0b = OPoint3D.fromCoordinate(seeds[2], true);
        OPoint3D p1b = OPoint3D.fromCoordinate(seeds[3], true);
        OPoint3D p2b = new OPoint3D(p0b.getX(), p0b.getY(), p0b.getZ() + 1, true); //any point with z to find the plane
        OPlane3D planeB = new OPlane3D(p0b, p1b, p2b);

        
        //normalise planes to left and right track
        planeA = PlaneUtils.normalizePlane(planeA);
        planeB = PlaneUtils.normalizePlane(planeB);
        
        
        // get lef points and right points according to planeL1 and planeL2

        List<Coord3dDouble> leftPoints =new ArrayList<>();
        List<Coord3dDouble> rightPoints = new ArrayList<>();
        for (Coord3dDouble cd : coordinates_sub) {
            // As in detectRailSegment0, a coordinate close to both planes counts only for plane A;
            // here the world coordinates are collected first and the whole list is converted
            // afterwards.
            if (planeA.getDistance(OPoint3D.fromCoordinate(cd, true)) <= _planeThickness) {
                leftPoints.add(cd);
            } else if (planeB.getDistance(OPoint3D.fromCoordinate(cd, true)) <= _planeThickness) {
                rightPoints.add(cd);
            }
        }
        
        //convert left planeCoordinates and rightpLaneCoordinate
        List<Coord3dDouble> planeL1Coordinates = null;

        planeL1Coordinates = PlaneUtils.convertToPlaneCoordinates(planeA, leftPoints);
        
        // The previous segment's tracks crossing the new end planes give the start positions for
        // the fit in each plane.
        OPoint3D pL1 = planeA.getLineIntersection(previousSegment.leftTrack);
        OPoint3D pR1 = planeA.getLineIntersection(previousSegment.rightTrack);
        
        OPoint3D pL2 = planeB.getLineIntersection(previousSegment.leftTrack);
        OPoint3D pR2 = planeB.getLineIntersection(previousSegment.rightTrack);
        
        //convert pi to planePoints
        pL1 = PlaneUtils.convertToPlanePoint(planeA, pL1);
        pR1 = PlaneUtils.convertToPlanePoint(planeA, pR1);
        
        pL2 = PlaneUtils.convertToPlanePoint(planeB, pL2);
        pR2 = PlaneUtils.convertToPlanePoint(planeB, pR2);
        
        // Despite its name this array holds both tracks in plane A: index 0 the left track, index
        // 1 the right one.
        OPoint3D[] leftTrackPoints = new OPoint3D[]{pL1, pR1};

        // fitTrack2D may thin the coordinates for a second try, but that only reassigns its own
        // parameter, so planeL1Coordinates stays the full list for findTrackPoints below.
        leftTrackPoints = fitTrack2D(planeL1Coordinates, leftTrackPoints, true, debugDecimator, detector);
        
        
        //-----------------------------------------------------------------------
        List<Coord3dDouble> planeRightCoordinates = PlaneUtils.convertToPlaneCoordinates(planeB, rightPoints);

        // Both tracks in plane B, left at index 0 and right at index 1.
        OPoint3D[] rightTrackPoints = new OPoint3D[]{pL2, pR2};

        rightTrackPoints = fitTrack2D(planeRightCoordinates, rightTrackPoints, true, debugDecimator, detector);
        
        
        // Any track that could not be fitted in either plane ends the detection with null.
        if(leftTrackPoints == null || rightTrackPoints==null
                || leftTrackPoints[0]==null || leftTrackPoints[1] == null
                || rightTrackPoints[0] == null || rightTrackPoints[1]==null){
            return null;
        }
        
        //calculate planeLinesLeft and planeLinesRightTracks  
        //left track
        
        Coord3dDouble[] planeLineL1=  findTrackPoints(leftTrackPoints[0], planeL1Coordinates,
                _railTrackWidth, _trackThickness, trackProxDist, detector);        
        
        // Same naming as in detectRailSegment0: L1 and L2 are the left and right tracks in plane
        // A, R1 and R2 the left and right tracks in plane B.
        Coord3dDouble[] planeLineL2=  findTrackPoints(leftTrackPoints[1], planeL1Coordinates,
                _railTrackWidth, _trackThickness, trackProxDist, detector);

        //right track
        
        Coord3dDouble[] planeLineR1=  findTrackPoints(rightTrackPoints[0], planeRightCoordinates,
                _railTrackWidth, _trackThickness, trackProxDist, detector);        
        
        Coord3dDouble[] planeLineR2=  findTrackPoints(rightTrackPoints[1], planeRightCoordinates,
                _railTrackWidth, _trackThickness, trackProxDist, detector);
        
        if (planeLineL1 == null || planeLineL2 == null || planeLineR1 == null || planeLineR2 == null) {
            return null;
        }
        
        //denormalize
        //leftTracks
        leftTrackPoints= PlaneUtils.convertFromPlanePoints(planeA, leftTrackPoints);
        // The fitted points are converted back with the plane they were fitted in before the track
        // lines are built from them.
        rightTrackPoints= PlaneUtils.convertFromPlanePoints(planeB, rightTrackPoints);
        
        planeLineL1 = PlaneUtils.convertFromPlaneCoordinates(planeA, planeLineL1);
        planeLineL2 = PlaneUtils.convertFromPlaneCoordinates(planeA, planeLineL2);       
        planeLineR1 = PlaneUtils.convertFromPlaneCoordinates(planeB, planeLineR1);
        planeLineR2 = PlaneUtils.convertFromPlaneCoordinates(planeB, planeLineR2);        
        
        // Checked again after the conversion from plane coordinates, before any of the arrays is
        // read.
        if (planeLineL1 == null || planeLineL2 == null || planeLineR1 == null || planeLineR2 == null) {
            return null;
        }
        
        //------------------------------------------------------------------------------
        
        
        OLine3D leftTrack = OLine3D.fromPoints(leftTrackPoints[0], rightTrackPoints[0]);
        // Each track joins its plane A point to its plane B point, so point0 lies at the
        // seeds[0]/seeds[1] end and point1 at the other end.
        OLine3D rightTrack = OLine3D.fromPoints(leftTrackPoints[1], rightTrackPoints[1]);        
        
        // Unlike detectRailSegment0, the tracks here pass through the fitted points themselves.
        RailSegment currentSegment = new RailSegment(leftTrack, rightTrack, 0);
        
        
        // tracks left
        OLine3D tL1_0 = OLine3D.fromCoordinates(planeLineL1[0], planeLineR1[0]);
        
        OLine3D tL1_1 = OLine3D.fromCoordinates(planeLineL1[1], planeLineR1[1]);
        
        OLine3D tL1_2 = OLine3D.fromCoordinates(planeLineL1[2], planeLineR1[2]);
        
        // tracks right
        OLine3D tL2_0 = OLine3D.fromCoordinates(planeLineL2[0], planeLineR2[0]);
        
        OLine3D tL2_1 = OLine3D.fromCoordinates(planeLineL2[1], planeLineR2[1]);
        
        OLine3D tL2_2 = OLine3D.fromCoordinates(planeLineL2[2], planeLineR2[2]);
        
        currentSegment.setLeftTrackPoints(tL1_0, tL1_1, tL1_2);
        // The right-track lines are stored in mirrored corner order, matching detectRailSegment0.
        currentSegment.setRightTrackPoints(tL2_2, tL2_1, tL2_0);
        
        return currentSegment;
    }

    
    /**
     * For each line, averages the z of the coordinates within half a track width ("on") and of
     * those between half and one and a half widths ("off"), then returns the mean of the two
     * on/off differences. Example: width 0.1, left averages 10.15 on and 10.00 off, right 10.13
     * and 10.00, gives 0.5*(0.15+0.13) = 0.14. An empty band makes its average 0/0, so the result
     * is NaN and never wins a strict comparison.
     */
    private static double measureTrackContrast(OLine3D[] lines, List<Coord3dDouble> coordinates,
            double trackWidth) {

        double leftTrackRef_on = 0;
        double leftTrackRef_off = 0;
        int leftTrackRef_on_count = 0;
        int leftTrackRef_off_count = 0;
        double righttTrackRef_on = 0;
        double righTtTrackRef_off = 0;
        int rightTrackRef_on_count = 0;
        int rightTrackRef_off_count = 0;

        // A null coordinate list gives no contrast.
        if(coordinates == null) {
            return 0;
        }
        
        for (Coord3dDouble cd : coordinates) {
            OPoint3D pp = OPoint3D.fromCoordinate(cd, true);
            
            // One coordinate may count for both lines, since the two tests are independent.
            double distance = lines[0].getDistance(pp);
            
            if (distance <= trackWidth*0.5) {
                leftTrackRef_on = leftTrackRef_on + cd.getZ();
                leftTrackRef_on_count++;
            }
            else if(distance <=trackWidth*1.5){
                leftTrackRef_off = leftTrackRef_off + cd.getZ();
                leftTrackRef_off_count++;
            }
            // now for right track
            distance = lines[1].getDistance(pp);

            if (distance <= trackWidth*0.5) {
                righttTrackRef_on = righttTrackRef_on + cd.getZ();
                rightTrackRef_on_count++;
            }
            else if(distance <= trackWidth*1.5){
                righTtTrackRef_off = righTtTrackRef_off + cd.getZ();
                rightTrackRef_off_count++;
            }            
        }
        
        //return the average
        double diff = Math.abs((leftTrackRef_on/(1.0*leftTrackRef_on_count)) - (leftTrackRef_off/(1.0*leftTrackRef_off_count))) +
                Math.abs((righttTrackRef_on/(1.0*rightTrackRef_on_count)) - (righTtTrackRef_off/(1.0*rightTrackRef_off_count)));
                
        // Halving turns the sum of the two track contrasts into their mean.
        return 0.5*diff;
    }      
    


    /**
     * Get the 2 ends of track1 and track2
     */
    protected Coord3dDouble[] getEnds() {
        // Both ends are point1, the ends in the second plane, which correctDirection may turn
        // round.
        return new Coord3dDouble[]{leftTrack.getPoint1().getCoordinate(),
                    rightTrack.getPoint1().getCoordinate()};
    }    
    
    /**
     * Get rail segment angle
     */
    protected double getAngle() {
        return angle;
    }

    /**
     * Swap the direction of this rail segment if both its tracks run against
     * the direction of the given segment.
     */
    protected void correctDirection(RailSegment previousRs) {

        // The own left track is compared with whichever previous track its midpoint lies closer
        // to, and the own right track with the other. When both tracks' point0 projects farther
        // along their matching previous track than their point1, both tracks are reversed; if only
        // one runs backwards, nothing changes. Example: left projections 5.0 and 3.0 with right
        // ones 5.1 and 3.2 lead to a swap.
        Coord3dDouble[] left = new Coord3dDouble[]{leftTrack.getPoint0().getCoordinate(),
                    leftTrack.getPoint1().getCoordinate()};
        Coord3dDouble[] right = new Coord3dDouble[]{rightTrack.getPoint0().getCoordinate(),
                    rightTrack.getPoint1().getCoordinate()};

        OLine3D prevLeft = previousRs.leftTrack;
        OLine3D prevRight = previousRs.rightTrack;


        OPoint3D pointL = leftTrack.getPoint(0.5);

        OPoint3D prevLeftProjection = prevLeft.getProjectionPoint(pointL);

        // Which previous track lies nearer to the own left midpoint decides the pairing; when the
        // tracks were labelled the other way round, the else branch compares left with previous
        // right.
        if (prevLeftProjection.getDistance(pointL) < prevRight.getProjectionPoint(pointL).getDistance(pointL)) {

            double leftTrack0 = prevLeft.getProjection(OPoint3D.fromCoordinate(left[0], false));
            double leftTrack1 = prevLeft.getProjection(OPoint3D.fromCoordinate(left[1], false));

            double rightTrack0 = prevRight.getProjection(OPoint3D.fromCoordinate(right[0], false));
            double rightTrack1 = prevRight.getProjection(OPoint3D.fromCoordinate(right[1], false));

            if (leftTrack0 > leftTrack1 && rightTrack0 > rightTrack1) {
                leftTrack = leftTrack.swapDirection();
                rightTrack = rightTrack.swapDirection();
            }
        } else {

            double leftTrack0 = prevRight.getProjection(OPoint3D.fromCoordinate(left[0], false));
            double leftTrack1 = prevRight.getProjection(OPoint3D.fromCoordinate(left[1], false));

            double rightTrack0 = prevLeft.getProjection(OPoint3D.fromCoordinate(right[0], false));
            double rightTrack1 = prevLeft.getProjection(OPoint3D.fromCoordinate(right[1], false));

            // Both tracks are swapped together so that they keep sharing one direction.
            if (leftTrack0 > leftTrack1 && rightTrack0 > rightTrack1) {
                leftTrack = leftTrack.swapDirection();
                rightTrack = rightTrack.swapDirection();
            }
        }


         }    
    
    /**
     * get the direction for the rail segment
     */
    protected OLine3D getDirection() {
        // Builds the centre line of the segment, from the midpoint of the two point0 ends to the
        // midpoint of the two point1 ends. Example: left point0 (0,0,0) and right point0 (1.5,0,0)
        // give start (0.75,0,0).
        OPoint3D po1 = leftTrack.getPoint0();
        OPoint3D pp
                = leftTrack.getPoint1();

        OPoint3D p2 = rightTrack.getPoint0();
        OPoint3D p
                = rightTrack.getPoint1();
        OPoint3D po = new OPoint3D(0.5 * (po1.getX() + p2.getX()), 0.5 * (po1.getY() + p2.getY()),
                0.5 * (po1.getZ() + p2.getZ()), false);
        OPoint3D p1 = new OPoint3D(0.5 * (pp.getX() + p.getX()), 0.5 * (pp.getY() + p.getY()),
                0.5 * (pp.getZ() + p.getZ()), false);
        OLine3D line = new OLine3D(po, p1, false);
        
        return line;
    }    
    
    /**
     * get the distance between rails
     */
    protected double getDistRails() {
        // The spacing is measured only at the right track's point1, as the distance from it to its
        // projection on the left track; a missing track gives 0.
        double distributed = 0;
        if(leftTrack != null && rightTrack != null ){
            distributed = leftTrack.getProjectionPoint(rightTrack.getPoint1()).getDistance(rightTrack.getPoint1());
        }
        
        return distributed;
    }

    /**
     * Shift the two track points along x to the position with the best height
     * difference, then move them to the top of the track.
     * <p>
     * If checkMode is set and one track has less than 25% of the coordinates
     * of the other, the coordinates are cleaned of noise and the fit is repeated once.
     */
    protected static OPoint3D[] fitTrack2D(List<Coord3dDouble> coordinates,OPoint3D[] lines, boolean checkMode, boolean debugDecimator, RailDetector detector) {
      
        // Only the x of each start point is searched, in both directions with the same step and
        // maximum as the sideways search in detectRailSegment0. The loop runs a second pass only
        // when checkMode finds one track much sparser than the other; checkMode is then cleared,
        // so there are at most two passes.
        double _railTrackWidth = detector.params._railTrackWidth;
        double _railTrackContext = detector.params._railTrackContext;
        double _track_fit_step_x = detector.params._repos_tracks_step;
        double _track_fit_step_x_max = detector.params._repos_tracks_step_max;
        double _trackThickness = detector.params._trackThickness;

        OPoint3D point0_fit;
        OPoint3D point1_fit;
        
        boolean recursif;
        do{
            recursif = false;
            
            Utils.print(debugDecimator, "[fit track] HELLO 0 "  );
            
            if(coordinates == null ||coordinates.isEmpty()){
                Utils.print(debugDecimator, "[fit track] return null, coordinates 2D is null or empty ");
                return null;
            }
            
            // The unmoved position is the baseline: a shifted candidate must beat its contrast
            // strictly to replace it.
            point0_fit = lines[0];
            
            double diff = calculateDiffZ2D(coordinates, point0_fit, _railTrackWidth, _railTrackContext);

            int p0_count = countContext(lines[0], coordinates,
                    _railTrackWidth*0.5, _trackThickness);
            
            int p1_count = countContext(lines[1], coordinates,
                    _railTrackWidth*0.5, _trackThickness);

            Utils.print(debugDecimator, "[fit track] context prev 0  = " + p0_count  );
                    
            // search by step in x beetween
            for(double s = _track_fit_step_x; s<_track_fit_step_x_max; s+= _track_fit_step_x){
                
                //moving to right
                OPoint3D point0_fit1 = new OPoint3D(lines[0].getX()+s, lines[0].getY(), 0.0, true);
            
                //check that we have at list  1 quarter od previous count
                int p0_next = countContext(point0_fit1, coordinates,
                    _railTrackWidth*0.5, _trackThickness);
                
                // A candidate is judged only if its count exceeds a quarter of the count at the
                // start position. Example: a start count of 20 needs at least 6; a start count of
                // 0 accepts any candidate with one or more coordinates.
                if(p0_next > 0.25*p0_count){                
                    double diff2 = calculateDiffZ2D(coordinates, point0_fit1, _railTrackWidth, _railTrackContext);
                    Utils.print(debugDecimator, "[fit track]   x "+ s + "  count "+ p0_next + "   diff " + diff2);
                    if(diff2>diff){
                        diff=diff2;
                        point0_fit=point0_fit1.copy(true);
                        Utils.print(debugDecimator, "[fit track]      new best diff " );
                    }
                }
                
                // Same test for the shift in the negative x direction.
                OPoint3D point0_fit2 = new OPoint3D(lines[0].getX()-s, lines[0].getY(), 0.0, true);
            
                //check that we have at list  1 quarter od previous count
                p0_next = countContext(point0_fit2, coordinates,
                    _railTrackWidth*0.5, _trackThickness);
                
                if(p0_next > 0.25*p0_count){                
                    double diff2 = calculateDiffZ2D(coordinates, point0_fit2, _railTrackWidth, _railTrackContext);
                    Utils.print(debugDecimator, "[fit track]   x -"+ s + "  count "+ p0_next + "   diff " + diff2);
                    if(diff2>diff){
                        diff=diff2;
                        point0_fit=point0_fit2.copy(true);
                        Utils.print(debugDecimator, "[fit track]      new best diff " );
                    }
                }                
            }
            
            //========================================================================
            
            List<Coord3dDouble> coordinatesLeft = new ArrayList<>();
            List<Coord3dDouble> coordinatesRight = new ArrayList<>();
            
            // The second track is searched the same way, independent of where the first one ended
            // up.
            point1_fit = lines[1];
            
            diff = calculateDiffZ2D(coordinates, point1_fit, _railTrackWidth, _railTrackContext);

            p1_count = countContext(lines[1], coordinates,
                    _railTrackWidth*0.5, _trackThickness);

            Utils.print(debugDecimator, "[fit track] context prev 1  = " + p1_count  );
                    
            // search by step in x beetween
            for(double s = _track_fit_step_x; s<_track_fit_step_x_max; s+= _track_fit_step_x){
                
                //moving to right
                OPoint3D point1_fit1 = new OPoint3D(lines[1].getX()+s, lines[1].getY(), 0.0, true);
            
                //check that we have at list  1 quarter od previous count
                int p1_next = countContext(point1_fit1, coordinates,
                    _railTrackWidth*0.5, _trackThickness);
                
                if(p1_next > 0.25*p1_count){                
                    double diff2 = calculateDiffZ2D(coordinates, point1_fit1, _railTrackWidth, _railTrackContext);
                    Utils.print(debugDecimator, "[fit track]   x "+ s + "  count "+ p1_next + "   diff " + diff2);
                    if(diff2>diff){
                        diff=diff2;
                        point1_fit=point1_fit1.copy(true);
                        Utils.print(debugDecimator, "[fit track]      new best diff " );
                    }
                }
                
                OPoint3D point1_fit2 = new OPoint3D(lines[1].getX()-s, lines[1].getY(), 0.0, true);
            
                //check that we have at list  1 quarter od previous count
                p1_next = countContext(point1_fit2, coordinates,
                    _railTrackWidth*0.5, _trackThickness);
                
                if(p1_next > 0.25*p1_count){                
                    double diff2 = calculateDiffZ2D(coordinates, point1_fit2, _railTrackWidth, _railTrackContext);
                    Utils.print(debugDecimator, "[fit track]   x -"+ s + "  count "+ p1_next + "   diff " + diff2);
                    if(diff2>diff){
                        diff=diff2;
                        point1_fit=point1_fit2.copy(true);
                        Utils.print(debugDecimator, "[fit track]      new best diff " );
                    }
                }                
            }
            // Guards a null start point, the only way these can be null after the search.
            if (point0_fit == null || point1_fit == null) {
                return null;
            }

            // Each fitted point is then moved to the mean x and highest y of the coordinates
            // within half a track width, so that it sits on the track top.
            point0_fit = moveTrackY(coordinates, point0_fit, _railTrackWidth);
            point1_fit = moveTrackY(coordinates, point1_fit, _railTrackWidth);

            if (point0_fit == null || point1_fit == null) {
                return null;
            }

            //check inside or outside
            if(checkMode){

                // A coordinate counts when it lies within _railTrackContext of the fitted point in
                // 2D; the x test beforehand only skips the distance computation for far-off
                // coordinates.
                int count_0 = 0;

                int count_1 = 0;

                for (Coord3dDouble cd : coordinates) {
                    if (Math.abs(cd.getX() - point0_fit.getX()) < _railTrackContext) {

                        // compte the distance if condx ok
                        double dist = CoordinateUtils.distance2D(cd, point0_fit.getCoordinate());
                        if (dist < _railTrackContext) {
                            count_0++;
                        }

                    }

                    if (Math.abs(cd.getX() - point1_fit.getX()) < _railTrackContext) {

                        // compte the distance if condx ok
                        double dist = CoordinateUtils.distance2D(cd, point1_fit.getCoordinate());
                        if (dist < _railTrackContext) {
                            count_1 ++;
                        }

                    }

                }

                // Example: counts 3 and 20 trigger a cleaning, since 3 < 0.25*20 = 5. Cleaning
                // keeps only coordinates that have more than half the average number of neighbours
                // within half a track width (an average of 12 keeps those above 6), then repeats
                // the fit on them with checkMode off. Two zero counts pass this test, since 0 < 0
                // is false.
                if (count_0 < 0.25 * count_1 || count_1 < 0.25 * count_0) {
                    Message.print("DetectorRails", "Number of coordinates around one track is less than 25% of the number of coordinates of the other track. Clean coordinates for noise and try to fit the tracks again.");

                    // do a simple clustering and build new cloud
                    double dist = _railTrackWidth * 0.5;
                    double sum = 0;
                    for (Coord3dDouble cd : coordinates) {
                        int contx = Utils.countContext(cd, coordinates, dist);
                        sum += ((double) contx);
                    }
                    double avg = sum / (1.0 * coordinates.size());

                    List<Coord3dDouble> keepCoords = new ArrayList<Coord3dDouble>();
                    for (Coord3dDouble cd : coordinates) {
                        int contx = Utils.countContext(cd, coordinates, dist);
                        if (contx > (avg * 0.5)) {
                            keepCoords.add(cd);
                        }
                    }
                    recursif = true;
                    checkMode = false;
                    coordinates = keepCoords;
                }
            }
            else{
                
                // Without checkMode, the first pass is already final.
                break;
                
            }

        } while (recursif );

        // Both points are in plane coordinates, with the fitted x, the top y, and the z given by
        // the start point.
        return new OPoint3D[]{point0_fit, point1_fit};

    }

    /**
     * Picks the coordinates whose x lies strictly within contextWidth of the point, whatever their
     * y, then counts those whose z is within sideWidth of the highest z among them. Example:
     * highest z 0.30 and sideWidth 0.05 count every selected coordinate with z of 0.25 or more. No
     * selected coordinate gives 0.
     */
    protected static int countContext(OPoint3D lines, List<Coord3dDouble> coordinates, 
           double contextWidth, double sideWidth) {

        List<Coord3dDouble> list = new ArrayList<Coord3dDouble>();
        for (Coord3dDouble cd : coordinates) {

            if (Math.abs(cd.getX() - lines.getX()) < contextWidth) {
                list.add(cd);
            }
        }

        if (list.isEmpty()) {
            return 0;
        }
        SpatialBounds bds = PointsUtils.getBounds(list);
        
        int cont = 0;

        for (Coord3dDouble cd : list) {

            if (cd.getZ() >= bds.getMaxZ() - sideWidth) {
                cont++;
            }
        }

        return cont;

    }

    /**
     * Differs from calculateDiffZ2D only in the start of maxMiddle: here a middle y must exceed 0
     * to be taken, so when every middle value is negative maxMiddle stays 0.
     */
    protected static double calculateDiffZ2DSAVE(List<Coord3dDouble> coordinates,
            OPoint3D rpoint, double trackWidth, double contextThickness) {

        double sumLeft = 0;
        double maxMiddle = 0;
        double sumRight = 0;
        int countLeft = 0;
        int countMiddle = 0;
        int countRight = 0;

        for (Coord3dDouble cd : coordinates) {

            // first reduce by x compare
            if (cd.getX() >= (rpoint.getX() - trackWidth*0.5 -contextThickness) && 
                    cd.getX() <= (rpoint.getX() + trackWidth*0.5 + contextThickness)) {
                
                if(cd.getX() < (rpoint.getX() - trackWidth*0.5)){
                    sumLeft = sumLeft + cd.getY();
                    countLeft++;
                }
                else if (cd.getX() > (rpoint.getX() + trackWidth*0.5 ) ){
                    sumRight = sumRight + cd.getY();
                    countRight++;
                }
                else  {
                    //find the max y
                    if(cd.getY() > maxMiddle){
                        maxMiddle = cd.getY();
                    }
                    
                    countMiddle++;
                }
            }
        }

        // now get the average

        double avgLeft = sumLeft / (1.0 * countLeft);
        double avgRight = sumRight / (1.0 * countRight);

        double ret = 0;
        
        if(countMiddle == 0 ){
            return ret;
        }
                
        if(countLeft>countRight){
            ret = (maxMiddle - avgLeft);
        }
        else{
            ret = (maxMiddle - avgRight);
        }
        
        return ret;

    }

    /**
     * Takes the coordinates whose x lies in a window of one track width plus contextThickness on
     * each side, splits them by x into left band, middle and right band, and returns the highest
     * middle y minus the mean y of the band with more samples (ties take the right band). Example:
     * x 2.0, width 0.1, context 0.2 give bands [1.75,1.95), [1.95,2.05], (2.05,2.25]; middle top
     * 0.18 and a left mean of 0.02 give 0.16.
     */
    protected static double calculateDiffZ2D(List<Coord3dDouble> coordinates,
            OPoint3D rpoint, double trackWidth, double contextThickness) {

        double sumLeft = 0;
        double maxMiddle = 0;
        double sumRight = 0;
        int countLeft = 0;
        int countMiddle = 0;
        int countRight = 0;

        for (Coord3dDouble cd : coordinates) {

            // first reduce by x compare
            if (cd.getX() >= (rpoint.getX() - trackWidth*0.5 -contextThickness) && 
                    cd.getX() <= (rpoint.getX() + trackWidth*0.5 + contextThickness)) {
                
                if(cd.getX() < (rpoint.getX() - trackWidth*0.5)){
                    sumLeft = sumLeft + cd.getY();
                    countLeft++;
                }
                else if (cd.getX() > (rpoint.getX() + trackWidth*0.5 ) ){
                    sumRight = sumRight + cd.getY();
                    countRight++;
                }
                else  {
                    //find the max y
                    
                    if(countMiddle == 0 || cd.getY() > maxMiddle){
                        // Taking the first middle value regardless makes the maximum correct for
                        // negative heights too.
                        maxMiddle = cd.getY();
                    }
                    
                    countMiddle++;
                }
            }
        }

        // now get the average

        double avgLeft = sumLeft / (1.0 * countLeft);
        // An empty band gives NaN here (0/0); the value matters only when it is used below, so two
        // empty bands make the result NaN.
        double avgRight = sumRight / (1.0 * countRight);

        double ret = 0;
        
        if(countMiddle == 0 ){
            // No coordinate over the track itself means no contrast.
            return ret;
        }
                
        if(countLeft>countRight){
            ret = (maxMiddle - avgLeft);
        }
        else{
            ret = (maxMiddle - avgRight);
        }
        
        return ret;

    }
    
    /**
     * Returns a new point at the mean x and the highest y of the coordinates within half a track
     * width of the given x, keeping the given z. Example: x values 1.98, 2.00, 2.05 with y up to
     * 0.21 give (2.01, 0.21). Null or empty input, or no coordinate in range, gives null.
     */
    protected static OPoint3D moveTrackY(List<Coord3dDouble> coordinates,
            OPoint3D rpoint, double trackWidth){
        
        if(coordinates == null || coordinates.isEmpty()){
            return null;
        }
        
        List<Coord3dDouble> coordinatesMove = new ArrayList<Coord3dDouble>();
        
        for (Coord3dDouble cd : coordinates) {
            if (Math.abs(cd.getX() - rpoint.getX()) <= trackWidth*0.5) {
                coordinatesMove.add(cd);
            }
        }
        
        if(coordinatesMove.isEmpty()){
           return null; 
        }
      
        SpatialBounds bds = PointsUtils.getBounds(coordinatesMove);
        
        double xx = 0;
        
        for (Coord3dDouble cd : coordinatesMove) {
            xx += cd.getX();
        }

        xx = xx / (1.0 * coordinatesMove.size());

        return new OPoint3D(xx, bds.getMaxY(), rpoint.getZ(), true);
        
    }
    
    /**
     * search for left and right points.
     * <p>
     * In each end plane, the previous tracks are paired with points shifted by
     * fittingShiftDistance and the pair with the best height difference is kept.
     */
    protected static RailSegment fitToDistance(RailSegment previousSegment, List<Coord3dDouble> coordinates,
           Coord3dDouble[] seeds, double fittingShiftDistance, RailDetector detector){

        //1. create a polygon with 4 seed points
        double _railTrackWidth = detector.params._railTrackWidth;
        // Unlike the other detectors, the plane band here is 0.3 times the segment length, not
        // _planeThickness; a segment length of 2 keeps coordinates within 0.6 of a plane.
        double _railTrackContext = detector.params._railTrackContext;
        

        // Same seed ring as in detectRailSegment: edges 0-1 and 3-2 are the two segment ends.
        SPart sp = SPart.fromCoordinates(new Coord3dDouble[]{seeds[0], seeds[1], seeds[3], seeds[2]}, true);
        SPath path = SPath.fromPart(sp);

        // 2 select coordinates in region of input Seeds, save in List
        List<Coord3dDouble> coordinates_sub = new ArrayList<>();
        for (Coord3dDouble cd : coordinates) {
            if (path.contains(cd.getX(), cd.getY())) {
                coordinates_sub.add(cd);
            }
        }

        // 3 calculate  planes PA to LEFT  TRACK and  PB to RIGHT TRACK
        //     create plane PA
        OPoint3D p0 = OPoint3D.fromCoordinate(seeds[0], true);
        OPoint3D p1 = OPoint3D.fromCoordinate(seeds[1], true);
        OPoint3D p2 = new OPoint3D(p0.getX(), p0.getY(), p0.getZ() + 1, true); //any point with z to find the plane
        OPlane3D planeA = new OPlane3D(p0, p1, p2);

        //     create plane PB
        OPoint3D p0b = OPoint3D.fromCoordinate(seeds[2], true);
        OPoint3D p1b = OPoint3D.fromCoordinate(seeds[3], true);
        OPoint3D p2b = new OPoint3D(p0b.getX(), p0b.getY(), p0b.getZ() + 1, true); //any point with z to find the plane
        OPlane3D planeB = new OPlane3D(p0b, p1b, p2b);

        //normalise planes to left and right track
        planeA = PlaneUtils.normalizePlane(planeA);
        planeB = PlaneUtils.normalizePlane(planeB);
        
        
        // get lef points and right points according to planeL1 and planeL2
         double delta = 0.3*detector.params._segmentLength;

        List<Coord3dDouble> leftPoints =new ArrayList<>();
        List<Coord3dDouble> rightPoints = new ArrayList<>();
        for (Coord3dDouble cd : coordinates_sub) {
            // Points are converted to plane coordinates one by one as they are sorted; as
            // elsewhere, a coordinate close to both planes goes to plane A only.
            if (planeA.getDistance(OPoint3D.fromCoordinate(cd, true)) <= delta) {
                cd = PlaneUtils.convertToPlaneCoordinate(planeA, cd);
                leftPoints.add(cd);
            } else if (planeB.getDistance(OPoint3D.fromCoordinate(cd, true)) <= delta) {
                cd = PlaneUtils.convertToPlaneCoordinate(planeB, cd);
                rightPoints.add(cd);
            }
        }

        //intersections of the previous tracks with both planes
        OPoint3D pP11 = planeA.getLineIntersection(previousSegment.leftTrack);
        // In these names the first digit is the previous track (1 left, 2 right) and the second
        // the plane (1 for A, 2 for B).
        OPoint3D pP21 = planeA.getLineIntersection(previousSegment.rightTrack);
        
        OPoint3D pP12 = planeB.getLineIntersection(previousSegment.leftTrack);
        OPoint3D pP22 = planeB.getLineIntersection(previousSegment.rightTrack);
        
        //convert pi to planePoints
        pP11 = PlaneUtils.convertToPlanePoint(planeA, pP11);
        pP21 = PlaneUtils.convertToPlanePoint(planeA, pP21);
        
        pP12 = PlaneUtils.convertToPlanePoint(planeB, pP12);
        pP22 = PlaneUtils.convertToPlanePoint(planeB, pP22);
        
        OPoint3D pp11 ;
        // pp11 assumes the left track is right and puts its partner fittingShiftDistance from it,
        // on the side where the previous right track lies, using that track's y. Example: left x
        // 0.0, right x 1.6, shift 1.5 give pp11 at x 1.5; pp21 below does the reverse and gives x
        // 0.1.
        if(pP21.getX() > pP11.getX()){
           pp11 = new OPoint3D(pP11.getX()+fittingShiftDistance, pP21.getY(), 0.0, true);
        }
        else{
            pp11 = new OPoint3D(pP11.getX()-fittingShiftDistance, pP21.getY(), 0.0, true);
        }
        
                
        OPoint3D pp12 ;
        if(pP22.getX() > pP12.getX()){
           pp12 = new OPoint3D(pP12.getX()+fittingShiftDistance, pP22.getY(), 0.0, true);
        }
        else{
            pp12 = new OPoint3D(pP12.getX()-fittingShiftDistance, pP22.getY(), 0.0, true);
        }
        
        OPoint3D pp21 ;
        if(pP11.getX() > pP21.getX()){
           pp21 = new OPoint3D(pP21.getX()+fittingShiftDistance, pP11.getY(), 0.0, true);
        }
        else{
            pp21 = new OPoint3D(pP21.getX()-fittingShiftDistance, pP11.getY(), 0.0, true);
        }
        
        OPoint3D pp22 ;
        if(pP12.getX() > pP22.getX()){
           pp22 = new OPoint3D(pP22.getX()+fittingShiftDistance, pP12.getY(), 0.0, true);
        }
        else{
            pp22 = new OPoint3D(pP22.getX()-fittingShiftDistance, pP12.getY(), 0.0, true);
        }
        
        
        //verify which pair has the best height difference
        OPoint3D[] leftPlaneTrack1;
        OPoint3D[] rightPlaneTrack1;
        
        // d1 and d2 rate the pair "left track kept, partner shifted" in plane A and in plane B by
        // averaging the contrast at both points; d3 and d4 below rate "right track kept, partner
        // shifted".
        double d11 = calculateDiffZ2D(leftPoints, pP11, _railTrackWidth, _railTrackContext);
        double d12 = calculateDiffZ2D(leftPoints, pp11, _railTrackWidth, _railTrackContext);
        
        double d13 = calculateDiffZ2D(rightPoints, pP12, _railTrackWidth, _railTrackContext);
        double d14 = calculateDiffZ2D(rightPoints, pp12, _railTrackWidth, _railTrackContext);
        
        double d1 = 0.5*(d11+d12);
        double d2 = 0.5*(d13+d14);
            
        double d21 = calculateDiffZ2D(leftPoints, pp21, _railTrackWidth, _railTrackContext);
        double d22 = calculateDiffZ2D(leftPoints, pP21, _railTrackWidth, _railTrackContext);

        
        double d23 = calculateDiffZ2D(rightPoints, pp22, _railTrackWidth, _railTrackContext);
        double d24 = calculateDiffZ2D(rightPoints, pP22, _railTrackWidth, _railTrackContext);
        
        double d3 = 0.5*(d21+d22);
        double d4 = 0.5*(d23+d24);      
        
        
        // Each plane chooses on its own, so plane A and plane B may trust different tracks; with
        // the strict comparison a tie keeps the right track.
        if(d1>d3){
            leftPlaneTrack1 = new OPoint3D[]{pP11 , pp11};
        }
        else{
            leftPlaneTrack1 = new OPoint3D[]{pp21 , pP21};
        }
        
        if(d2>d4){
            rightPlaneTrack1 = new OPoint3D[]{pP12 , pp12};
        }
        else{
            rightPlaneTrack1 = new OPoint3D[]{pp22 , pP22};
        }
        
        //now select maximum with diffz
        //get points
        leftPlaneTrack1[0] = moveTrackY(leftPoints, leftPlaneTrack1[0], _railTrackWidth);        
        // moveTrackY gives null when no coordinate lies within half a track width of a point; the
        // fallbacks below replace such points.
        leftPlaneTrack1[1] = moveTrackY(leftPoints, leftPlaneTrack1[1], _railTrackWidth);        
        
        rightPlaneTrack1[0] = moveTrackY(rightPoints, rightPlaneTrack1[0], _railTrackWidth);        
        rightPlaneTrack1[1] = moveTrackY(rightPoints, rightPlaneTrack1[1], _railTrackWidth);        

        try {
            // An exception from the conversion is ignored, and the array then keeps the points it
            // had before the call.
            leftPlaneTrack1 = PlaneUtils.convertFromPlanePoints(planeA, leftPlaneTrack1);
        } catch (Exception ex) {
        }
        
        try {
            rightPlaneTrack1 = PlaneUtils.convertFromPlanePoints(planeB, rightPlaneTrack1);
        } catch (Exception ex) {
        }        
        
        // Missing plane A points fall back to the previous segment's point0 ends and missing plane
        // B points to its point1 ends.
        if (leftPlaneTrack1[0] == null) {
            leftPlaneTrack1[0] = previousSegment.leftTrack.getPoint0();
        }
        
        if (leftPlaneTrack1[1] == null) {
            leftPlaneTrack1[1] = previousSegment.rightTrack.getPoint0();
        }
        
        if (rightPlaneTrack1[0] == null) {
            rightPlaneTrack1[0] = previousSegment.leftTrack.getPoint1();
        }
        
        if (rightPlaneTrack1[1] == null) {
            rightPlaneTrack1[1] = previousSegment.rightTrack.getPoint1();
        }      
        
        
        RailSegment rs = null;
        // create tracks 
        OLine3D leftTrack = OLine3D.fromPoints(leftPlaneTrack1[0], rightPlaneTrack1[0]);
        // Each track runs from its plane A point to its plane B point, the same direction
        // convention as in detectRailSegment.
        OLine3D rightTrack = OLine3D.fromPoints(leftPlaneTrack1[1], rightPlaneTrack1[1]);        

        // No track points are set, so the representation getters return null for this segment.
        rs = new RailSegment(leftTrack, rightTrack, 0);
          
        return rs;
    }    
    
    
    /**
     * Clean coordinates: in each slice of width dist along x, keep the
     * coordinates whose y is at most diff_z_min above the lowest y of the slice.
     */
    public static List<Coord3dDouble> cleanCoordinates2D(List<Coord3dDouble> coordinates, double dist, double diff_z_min) {
        // Cuts the x range into slices of width dist from the lowest x and, in each slice, keeps
        // the coordinates whose y is at most diff_z_min above the slice's lowest y. Example: slice
        // y values 0.00, 0.03, 0.20 with diff_z_min 0.05 keep the first two. Null or empty input
        // gives an empty list; dist must be positive for the loop to end.
        List<Coord3dDouble> coord_ok = new ArrayList<>();

        if(coordinates == null || coordinates.isEmpty()){
            return coord_ok;
        }        
        
        
        SpatialBounds bds = PointsUtils.getBounds(coordinates);
        
        double minX = bds.getMinX();
        double maxX = bds.getMaxX();
        
        // do first slices
        List<Coord3dDouble> coordinates_dup = new ArrayList<>(coordinates);
        // The last slice starts at or below the highest x and reaches past it, so every coordinate
        // falls in some slice.
        for (double x = minX; x <= maxX; x = x + dist) {
            List<Coord3dDouble> coord_sel = new ArrayList<>();

            Double minZ_available = null;

            for (Coord3dDouble c : coordinates_dup) {
                // select sub coords on slice
                if (c.getX() >= x + dist) {
                    // Earlier slices have already removed the lower x values, so the coordinates
                    // left with x below x + dist are exactly this slice.
                    continue;
                }
                coord_sel.add(c);
                if (minZ_available == null || c.getY() < minZ_available) {
                    minZ_available = c.getY();
                }
            }

            // remove sub list from finat list
            coordinates_dup.removeAll(coord_sel);

            //now get the zmin for the point
            for (Coord3dDouble c : coord_sel) {
                if (c.getY() <= (minZ_available + diff_z_min)) {
                    // add to final list
                    coord_ok.add(c);
                }
            }
        }

        
        return coord_ok;

    }
    
     /**
     * Find points of track end.
     * <p>
     * The coordinates around the point are selected in a region that grows up
     * to 3 times xStep and yStep until some are found. The biggest cluster of
     * the selection is kept, and the left, center and right of its top side
     * are returned as the track points.
     *
     * @return the 3 track points, or null if no coordinates are found
     */
    protected static Coord3dDouble[] findTrackPoints(OPoint3D point, 
            List<Coord3dDouble> coordinates, double xStep, double yStep, double clusterDist, RailDetector detector) {

         // Callers pass the track width as xStep, the track thickness as yStep and _trackProxDist
         // as clusterDist. Example: xStep 0.1 and yStep 0.05 search x within 0.1 and y within 0.05
         // first, then 0.2 and 0.1, then 0.3 and 0.15. The first pass that finds any coordinate
         // ends the search, since pps is filled only then.
         List<Coord3dDouble> pps = new ArrayList<>();
         int multi = 0;
         
         while(pps.isEmpty()){
             multi++;
             for(Coord3dDouble cd : coordinates){
                 if(Math.abs(point.getX() - cd.getX()) <= multi*xStep 
                        && Math.abs(point.getY() - cd.getY()) < multi*yStep){
                    
                    pps.add(cd);
                }
                
                
             }
             
             // Capping the growth at three steps keeps an empty neighbourhood from being searched
             // without end.
             if(multi ==3){
                 break;
             }
         }
         
         if(pps.isEmpty())
             return null;
        
        // Only the largest cluster is kept, so separate noise points near the track do not widen
        // its corners.
        List<Coord3dDouble> cluster = getCluster(pps, clusterDist, detector.getProgressMonitor());
        
        return getCornerPoints(cluster);
    }      
    
    //    returns the biggest cluster of the coordinates, removing noise points.
    
    public static List<Coord3dDouble> getCluster(List<Coord3dDouble> coords, double distanceParameter, ProgressMonitor progressMonitor){
        List< List<Coord3dDouble> > cluster;
        List<Coord3dDouble> clusterBest = null;
        
        
        // Returns null when clustering gives no cluster; otherwise the largest one, and among
        // equal sizes the first found.
        cluster = Clustering.getClusters2D(coords, distanceParameter, 1, progressMonitor);
        if(cluster==null||cluster.isEmpty())
            return null;
        for(List<Coord3dDouble> coordsLst : cluster){
            if(clusterBest == null){
                clusterBest = coordsLst;
            }
            
            if(clusterBest.size() < coordsLst.size()){
                clusterBest = coordsLst;
            }
        }
        
        return clusterBest;
        
    }    
    
    /**
     * Get corner points.
     * <p>
     * first index of the table is top left corner, second is top center, 3rd is top right
     */
    private static Coord3dDouble[] getCornerPoints(List<Coord3dDouble> coords) {

        // Chooses the coordinates nearest in 2D to the top-left, top-centre and top-right points
        // of the bounding box, ties keeping the first found; one coordinate may fill several
        // slots. Result order is left, centre, right.
        SpatialBounds bds = PointsUtils.getBounds(coords);
        
        if(bds.isInvalid()){
            return null;
        }
        
        Coord2dDouble pTopLeft = new Coord2dDouble(bds.getMinX(), bds.getMaxY());

        Coord2dDouble pTopCenter = new Coord2dDouble((bds.getCenterX()), bds.getMaxY());

        Coord2dDouble pTopRight = new Coord2dDouble(bds.getMaxX(), bds.getMaxY());

        Coord3dDouble[] pTop = new Coord3dDouble[]{null, null, null};
        double[] distances = new double[]{0, 0, 0};

        // p top as corners and combine 
        
        for (Coord3dDouble c : coords) {

            double d = CoordinateUtils.distance2D(c, pTopLeft);
            if (pTop[0] == null || d < distances[0]) {
                pTop[0] = c;
                distances[0] = d;
            }

            d = CoordinateUtils.distance2D(c, pTopCenter);
            if (pTop[1] == null || d < distances[1]) {
                pTop[1] = c;
                distances[1] = d;
            }

            d = CoordinateUtils.distance2D(c, pTopRight);
            if (pTop[2] == null || d < distances[2]) {
                pTop[2] = c;
                distances[2] = d;
            }
        }

        // setZ acts on the chosen coordinate objects themselves, which are not copied here, so
        // their z becomes 0 wherever else they are held.
        pTop[0].setZ(0);
        pTop[1].setZ(0);
        pTop[2].setZ(0);
        
        //center between the left and right points
        
        pTop[1] = new Coord3dDouble(0.5*(pTop[0].getX()+pTop[2].getX()), pTop[1].getY(), 0);

        return pTop;
    }
    
    
    
    /**
     * Reports the midpoints of the two tracks as 3D spatial points, left first.
     */
    protected List<SpatialPoint> getIntermediateResults() {
        //middle points of the two tracks
        return Arrays.asList(SpatialPoint.create(CoordinateModel.CM_3D,
                leftTrack.getPoint(0.5).getCoordinate()),
                SpatialPoint.create(CoordinateModel.CM_3D,
                rightTrack.getPoint(0.5).getCoordinate())
        );
    }    
    
}
