package com.torvibex.app.ext.feature_detection.rails;

import com.torvibex.app.ext.feature_detection.math_tools.LineUtils;
import com.torvibex.app.ext.feature_detection.math_tools.PlaneUtils;
import com.torvibex.app.ext.feature_detection.math_tools.Vector;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPlane3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.tool.Strings;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Rail track trajectory detected from a rail detection region.
 * Group of tracks with the same trajectory point on a trajectory line from the center line
 */
public class RailSegmentTrajectory {
    /**
     * 3D point on the center line, that is the closer 3D point to the left track position and right track position.
     */
    private OPoint3D trajectoryPoint;
    /**
     * number of the trajectory line which the trajectory point correspond to.
     */
    private int trajectoryLineIndex;
    /**
     * Left track position
     */
    private OPoint3D leftTrack;
    /**
     * Right track position
     */
    private OPoint3D  rightTrack;
    /**
     * Left track representation points :<br>
     * o----------x----------o<br>
     * 0          1           2<br>
     *
     * 0 (outside)  ==> leftTrackRepresentationPoints[0]<br>
     * 1            ==> leftTrackRepresentationPoints[1]<br>
     * 2 (inside) ==> leftTrackRepresentationPoints[2]<br>
     *
     */
    private Coord3dDouble[] leftTrackRepresentationPoints;
    /**
     * Right track representation points :<br>
     * o----------x----------o<br>
     * 0          1           2<br>
     *
     * 0 (outside) ==> rightTrackRepresentationPoints[0]<br>
     * 1            ==> rightTrackRepresentationPoints[1]<br>
     * 2 (inside)  ==> rightTrackRepresentationPoints[2]<br>
     *
     */
    private Coord3dDouble[] rightTrackRepresentationPoints;
    /**
     * Left "parallel" track representation points : see method getLeftTrackRepresentationPoint1(String)
     */
    private Coord3dDouble[] parallelLeftTrackRepresentationPoints;
    /**
     * Right "parallel" track representation points : see method getRightTrackRepresentationPoint1(String)
     */
    private Coord3dDouble[] parallelRightTrackRepresentationPoints;


    /**
     * Constructor
     * @param trajectoryPoint trajectory point
     * @param trajectoryLineIndex index of the trajectory line
     * @param leftTrack left track position
     * @param rightTrack right track position
     */
    public RailSegmentTrajectory(OPoint3D trajectoryPoint, int trajectoryLineIndex, OPoint3D leftTrack, OPoint3D rightTrack) {
        this.trajectoryPoint = trajectoryPoint;
        this.trajectoryLineIndex = trajectoryLineIndex;
        this.leftTrack = leftTrack;
        this.rightTrack = rightTrack;
    }

    protected OPoint3D getLeftTrack() {
        return leftTrack;
    }
    protected OPoint3D getRightTrack() {
        return rightTrack;
    }

    protected void setRepresentationPointsLeftTrack(Coord3dDouble[] representationPointsLeftTrack) {
        this.leftTrackRepresentationPoints = representationPointsLeftTrack;
        // The array must be non-null with an entry at index 1 or this line throws. The getters
        // also read index 2.
        this.leftTrack = OPoint3D.fromCoordinate(this.leftTrackRepresentationPoints[1], true);
    }
    protected void setRepresentationPointsRightTrack(Coord3dDouble[] representationPointsRightTrack) {
        this.rightTrackRepresentationPoints = representationPointsRightTrack;
        this.rightTrack = OPoint3D.fromCoordinate(this.rightTrackRepresentationPoints[1], true);
    }
    /**
     * Either array may be null. Unlike the other setters, the tracks are left unchanged.
     */
    protected void setRepresentationPoints1(Coord3dDouble[] parallelRepresentationPointsLeftTrack, Coord3dDouble[] parallelRepresentationPointsRightTrack) {
        this.parallelLeftTrackRepresentationPoints = parallelRepresentationPointsLeftTrack;
        this.parallelRightTrackRepresentationPoints = parallelRepresentationPointsRightTrack;
    }

    /**
     * Gets the tracks representation point at specified inRailTrackPointSelection position :<br>
     * o----------x----------o<br>
     * 0          1           2<br>
     *
     * 0 (outside)  ==> leftTrackRepresentationPoints[0]<br>
     * 1            ==> leftTrackRepresentationPoints[1]<br>
     * 2 (inside) ==> leftTrackRepresentationPoints[2]<br>
     *
     * @param inRailTrackPointSelection "outside"/"center"/"inside"
     * @return one of the 3 specified point representing the track, null if no computing has been yet performed
     */
    protected Coord3dDouble getLeftTrackRepresentationPoint(String inRailTrackPointSelection) {
        if (leftTrackRepresentationPoints==null) {
            return null;
        }

        if (Strings.areEqual(inRailTrackPointSelection, ParamsDefinition.SELECTION_TRACK_POINT_OUTSIDE)) {
            return leftTrackRepresentationPoints[0];
        } else if (Strings.areEqual(inRailTrackPointSelection, ParamsDefinition.SELECTION_TRACK_POINT_CENTER)) {
            return leftTrackRepresentationPoints[1];
        } else if (Strings.areEqual(inRailTrackPointSelection, ParamsDefinition.SELECTION_TRACK_POINT_INSIDE)) {
            return leftTrackRepresentationPoints[2];
        }
        // Any selection other than the three known values returns the center point.
        return leftTrackRepresentationPoints[1];
    }

    /**
     * Gets the tracks representation point at specified inRailTrackPointSelection position :<br>
     * o----------x----------o<br>
     * 0          1           2<br>
     *
     * 0 (outside)  ==> rightTrackRepresentationPoints[0]<br>
     * 1            ==> rightTrackRepresentationPoints[1]<br>
     * 2 (inside) ==> rightTrackRepresentationPoints[2]<br>
     *
     * @param inRailTrackPointSelection "outside"/"center"/"inside"
     * @return one of the 3 specified point representing the track, null if no computing has been yet performed
     */
    protected Coord3dDouble getRightTrackRepresentationPoint(String inRailTrackPointSelection) {
        if (rightTrackRepresentationPoints==null) {
            return null;
        }

        if (Strings.areEqual(inRailTrackPointSelection, ParamsDefinition.SELECTION_TRACK_POINT_OUTSIDE)) {
            return rightTrackRepresentationPoints[0];
        } else if (Strings.areEqual(inRailTrackPointSelection, ParamsDefinition.SELECTION_TRACK_POINT_CENTER)) {
            return rightTrackRepresentationPoints[1];
        } else if (Strings.areEqual(inRailTrackPointSelection, ParamsDefinition.SELECTION_TRACK_POINT_INSIDE)) {
            return rightTrackRepresentationPoints[2];
        }
        return rightTrackRepresentationPoints[1];
    }

    /**
     * Gets the "left parallel" tracks representation point at specified inRailTrackPointSelection position :<br>
     * o----------x----------o<br>
     * 0          1           2<br>
     *
     * 0 (outside)  ==> parallelLeftTrackRepresentationPoints[0]<br>
     * 1            ==> parallelLeftTrackRepresentationPoints[1]<br>
     * 2 (inside) ==> parallelLeftTrackRepresentationPoints[2]<br>
     *
     * @param inRailTrackPointSelection "outside"/"center"/"inside"
     * @return one of the 3 specified point representing the track, null if no computing has been yet performed
     */
    protected Coord3dDouble getLeftTrackRepresentationPoint1(String inRailTrackPointSelection) {
        if (parallelLeftTrackRepresentationPoints==null) {
            return null;
        }

        if (Strings.areEqual(inRailTrackPointSelection, ParamsDefinition.SELECTION_TRACK_POINT_OUTSIDE)) {
            return parallelLeftTrackRepresentationPoints[0];
        } else if (Strings.areEqual(inRailTrackPointSelection, ParamsDefinition.SELECTION_TRACK_POINT_CENTER)) {
            return parallelLeftTrackRepresentationPoints[1];
        } else if (Strings.areEqual(inRailTrackPointSelection, ParamsDefinition.SELECTION_TRACK_POINT_INSIDE)) {
            return parallelLeftTrackRepresentationPoints[2];
        }
        return parallelLeftTrackRepresentationPoints[1];
    }

    /**
     * Gets the "right parallel" tracks representation point at specified inRailTrackPointSelection position :<br>
     * o----------x----------o<br>
     * 0          1           2<br>
     *
     * 0 (outside)  ==> parallelRightTrackRepresentationPoints[0]<br>
     * 1            ==> parallelRightTrackRepresentationPoints[1]<br>
     * 2 (inside) ==> parallelRightTrackRepresentationPoints[2]<br>
     *
     * @param inRailTrackPointSelection "outside"/"center"/"inside"
     * @return one of the 3 specified point representing the track, null if no computing has been yet performed
     */
    protected Coord3dDouble getRightTrackRepresentationPoint1(String inRailTrackPointSelection) {
        if (parallelRightTrackRepresentationPoints==null) {
            return null;
        }

        if (Strings.areEqual(inRailTrackPointSelection, ParamsDefinition.SELECTION_TRACK_POINT_OUTSIDE)) {
            return parallelRightTrackRepresentationPoints[0];
        } else if (Strings.areEqual(inRailTrackPointSelection, ParamsDefinition.SELECTION_TRACK_POINT_CENTER)) {
            return parallelRightTrackRepresentationPoints[1];
        } else if (Strings.areEqual(inRailTrackPointSelection, ParamsDefinition.SELECTION_TRACK_POINT_INSIDE)) {
            return parallelRightTrackRepresentationPoints[2];
        }
        return parallelRightTrackRepresentationPoints[1];
    }


    /**
     * Computes distance between the two tracks of the trajectory
     * @return distance between the two tracks of the trajectory
     */
    protected double getDistRails() {
        // 2D distance only, so Z differences between the tracks are ignored.
        return leftTrack.getDistance2D(rightTrack);
    }

    /**
     * Gets trajectory point
     * @return trajectory point
     */
    protected OPoint3D getTrajectoryPoint() {
        return trajectoryPoint;
    }

    /**
     * Gets trajectory line index
     * @return trajectory line index
     */
    protected int getTrajectoryLineIndex() {
        return trajectoryLineIndex;
    }

    /**
     * Builds a trajectory from the two lines made from line, on the slice of the center line with
     * index lineIndex. line needs at least two entries, since line[1] sets the parallel shift.
     * Returns null when the Z contrast at the two tracks is below _diff_z_min.
     */
    protected static RailSegmentTrajectory detectRailSegment0(List<Coord3dDouble> coordinateList, Coord3dDouble[] line, OLine3D centerLine, int lineIndex, RailDetector detector) {

        // Boxed so that null means no predefined track distance, and the separation found from the
        // lines is kept.
        Double distanceTracks = detector.params._distanceTracks;
        double railTrackWidth = detector.params._railTrackWidth;
        double trackThickness = detector.params._trackThickness;
        double trackProxDist = detector.params._trackProxDist;
        double reposTracksStep = detector.params._repos_tracks_step;
        double reposTracksStepMax = detector.params._repos_tracks_step_max;

        boolean getEmbeddedRail = detector.params._getEmbeddedRail;
        double diffZMin = detector.params._diff_z_min;
        double planeThickness = detector.params._planeThickness;


        // compute element's extremities
        OLine3D[] centerLines = Utils.createFirstLines(line);
        // The same point line[0] is projected on both of the first two lines, so the two results
        // face each other across the track.
        OPoint3D[] leftPoints = new OPoint3D[]{
                centerLines[0].getProjectionPoint(OPoint3D.fromCoordinate(line[0], true)),
                centerLines[1].getProjectionPoint(OPoint3D.fromCoordinate(line[0], true)),
        };

        // The amount passed is the current 2D separation minus the requested one. Points 1.8 apart
        // with distanceTracks 1.5 give 0.3.
        double dist = leftPoints[0].getDistance2D(leftPoints[1]);
        if (distanceTracks!=null) {
            // adjust distance if a predefined distance between tracks is specified
            leftPoints = Utils.movePointsCloser(leftPoints, dist - distanceTracks);
        }

        // check potential range of the 2 points along the centerLine
        double reposTracksRatioTmp = 0;
        OPoint3D[] leftPointsTmp = leftPoints;
        // Unit 2D direction from the first point to the second, so each offset below is a plain
        // length along that direction.
        Vector segVec2D = Vector.fromOPoints2D(leftPointsTmp[0].to2D(), leftPointsTmp[1].to2D());
        segVec2D.normalize();
        OPoint3D[] bestLeftPoints = leftPoints;
        // Double.MIN_VALUE is the smallest positive double, not the most negative. A candidate
        // scoring 0 or NaN never wins. If nothing beats it, the unshifted leftPoints stay the
        // best.
        double bestDiffZ = Double.MIN_VALUE;
        // Scans offsets 0, step, 2*step, ... below the maximum, toward the second point. With step
        // 0.1 and max 0.3 this gives 0, 0.1, 0.2, although float accumulation can add or drop one
        // step. reposTracksStep must be positive or this loop never ends.
        while (reposTracksRatioTmp<reposTracksStepMax) {

            leftPointsTmp = Utils.movePoints2D(leftPoints, Utils.multiplyBy(segVec2D, reposTracksRatioTmp));
            double diffZ = calculateZDifference(leftPointsTmp, coordinateList, railTrackWidth);
            if (diffZ>bestDiffZ) {
                bestLeftPoints = leftPointsTmp;
                bestDiffZ = diffZ;
            }

            reposTracksRatioTmp += reposTracksStep;
        }
        // Restarts at one step, not 0, because offset 0 was already scored. This pass goes the
        // opposite way: -0.1, -0.2.
        reposTracksRatioTmp = reposTracksStep;
        while (reposTracksRatioTmp<reposTracksStepMax) {

            leftPointsTmp = Utils.movePoints2D(leftPoints, Utils.multiplyBy(segVec2D, -1d*reposTracksRatioTmp));
            double diffZ = calculateZDifference(leftPointsTmp, coordinateList, railTrackWidth);
            // Strict comparison keeps the earlier candidate on ties, so positive offsets win over
            // equal negative ones.
            if (diffZ>bestDiffZ) {
                bestLeftPoints = leftPointsTmp;
                bestDiffZ = diffZ;
            }

            reposTracksRatioTmp += reposTracksStep;
        }
        leftPoints = bestLeftPoints;

        // work on copies of the best points, their Z is adjusted below
        OPoint3D planePoint0Ori = leftPoints[0].copy(true);
        OPoint3D planePoint1Ori = leftPoints[1].copy(true);

        boolean left = false;
        boolean right = false;
        // Squares of side railTrackWidth centered on each point. contains2D ignores Z, so only the
        // horizontal position selects coordinates.
        SpatialBounds bounds1 = SpatialBounds.fromCoordinate(planePoint0Ori.getCoordinate(), railTrackWidth*0.5, railTrackWidth*0.5, 0d);
        SpatialBounds bounds2 = SpatialBounds.fromCoordinate(planePoint1Ori.getCoordinate(), railTrackWidth*0.5, railTrackWidth*0.5, 0d);
        for (Coord3dDouble coord : coordinateList) {

            // Outside embedded mode each point takes the highest Z found in its square. In
            // embedded mode it takes the lowest. The first coordinate found always sets Z, through
            // the !left or !right clause. A point with no coordinate in its square keeps its
            // projected Z.
            if (!getEmbeddedRail) {

                if (bounds1.contains2D(coord) &&
                        (!left || coord.getZ() > planePoint0Ori.getZ()) ) {
                    if (!left) {
                        left = true;
                    }
                    planePoint0Ori.setZ(coord.getZ());
                }
                if (bounds2.contains2D(coord) &&
                        (!right || coord.getZ() > planePoint1Ori.getZ()) ) {
                    if (!right) {
                        right = true;
                    }
                    planePoint1Ori.setZ(coord.getZ());
                }
            } else {

                if (bounds1.contains2D(coord) &&
                        (!left || coord.getZ() < planePoint0Ori.getZ()) ) {
                    if (!left) {
                        left = true;
                    }
                    planePoint0Ori.setZ(coord.getZ());
                }
                if (bounds2.contains2D(coord) &&
                        (!right || coord.getZ() < planePoint1Ori.getZ()) ) {
                    if (!right) {
                        right = true;
                    }
                    planePoint1Ori.setZ(coord.getZ());
                }
            }
        }

        OPoint3D[] leftPointsFinal = new OPoint3D[]{planePoint0Ori, planePoint1Ori};


        OPoint3D trajectoryPoint = getTrajectoryPoint(centerLine, leftPointsFinal);
        RailSegmentTrajectory res;
        // Left and right follow the side of the center line's direction on which the first point
        // lies, not the array order.
        if (LineUtils.isToLeft(LineUtils.to2D(centerLine), leftPointsFinal[0].to2D())) {
            res = new RailSegmentTrajectory(trajectoryPoint, lineIndex, leftPointsFinal[0], leftPointsFinal[1]);
        } else {
            res = new RailSegmentTrajectory(trajectoryPoint, lineIndex, leftPointsFinal[1], leftPointsFinal[0]);
        }


        // create vertical plane through the center line at the tracks' position
        OPlane3D centerPlane = PlaneUtils.normalizePlane(PlaneUtils.verticalizePlane(PlaneUtils.createVertical(centerLine, centerLine.getPoint(0.5*(centerLine.getProjection(res.leftTrack) + centerLine.getProjection(res.rightTrack))))));

        // get line length direction for potential parallel rails
        Vector parallelVector = new Vector(line[0], line[1]);
        // The seeds for the parallel tracks at 383 are shifted by the same line[0]-to-line[1]
        // vector.
        OPlane3D parallelPlane = PlaneUtils.getParallel(centerPlane, parallelVector);

        // keep coordinates close to each plane, converted to plane coordinates
        List coordListTmp = new ArrayList<>();
        // A coordinate near both planes goes into both lists. The entries are in plane
        // coordinates, not world coordinates.
        List coordListTmpParallel = new ArrayList<>();
        for (Coord3dDouble coord3dEq : coordinateList) {
            OPoint3D coord3d = OPoint3D.fromCoordinate(coord3dEq, true);
            if (centerPlane.getDistance(coord3d)<=planeThickness) {
                coordListTmp.add(PlaneUtils.convertToPlaneCoordinate(centerPlane, coord3dEq));
            }
            if (parallelPlane.getDistance(coord3d)<=planeThickness) {
                coordListTmpParallel.add(PlaneUtils.convertToPlaneCoordinate(parallelPlane, coord3dEq));
            }
        }


        // get converted tracks point
        OPoint3D[] planeLeftRail = new OPoint3D[]{
                PlaneUtils.convertToPlanePoint(centerPlane,  res.leftTrack),
                PlaneUtils.convertToPlanePoint(centerPlane, res.rightTrack)
        };
        OPoint3D[] planeLeftRailParallel = new OPoint3D[]{
                PlaneUtils.convertToPlanePoint(parallelPlane,  Utils.movePoint(res.leftTrack, parallelVector)),
                PlaneUtils.convertToPlanePoint(parallelPlane, Utils.movePoint(res.rightTrack, parallelVector))
        };

        // search potential tracks
        Coord3dDouble[] leftRail = RailSegment.findTrackPoints(planeLeftRail[0], coordListTmp, railTrackWidth, trackThickness, trackProxDist, detector);
        Coord3dDouble[] rightRail = RailSegment.findTrackPoints(planeLeftRail[1], coordListTmp, railTrackWidth, trackThickness, trackProxDist, detector);
        if (leftRail==null || rightRail==null) {
            return null;
        }
        leftRail = PlaneUtils.convertFromPlaneCoordinates(centerPlane, leftRail);
        rightRail = PlaneUtils.convertFromPlaneCoordinates(centerPlane, rightRail);

        // search potential parallel tracks
        Coord3dDouble[] leftRailParallel = RailSegment.findTrackPoints(planeLeftRailParallel[0], coordListTmpParallel, railTrackWidth, trackThickness, trackProxDist, detector);
        Coord3dDouble[] rightRailParallel = RailSegment.findTrackPoints(planeLeftRailParallel[1], coordListTmpParallel, railTrackWidth, trackThickness, trackProxDist, detector);
        // convert tracks points to 3d
        if (leftRailParallel!=null) {
            leftRailParallel = PlaneUtils.convertFromPlaneCoordinates(parallelPlane, leftRailParallel);
        }
        if (rightRailParallel!=null) {
            rightRailParallel = PlaneUtils.convertFromPlaneCoordinates(parallelPlane, rightRailParallel);
        }

        // These setters replace leftTrack and rightTrack with the center representation point [1],
        // so the tracks found above are overwritten.
        res.setRepresentationPointsLeftTrack(leftRail);
        res.setRepresentationPointsRightTrack(rightRail);

        res.setRepresentationPoints1(leftRailParallel, rightRailParallel);


        // test for removing irrelevant differences of Zs
        double diffZ = Utils.getMaxDiff(new OPoint3D[]{OPoint3D.fromCoordinate(res.leftTrackRepresentationPoints[1], true), OPoint3D.fromCoordinate(res.rightTrackRepresentationPoints[1], true)}, coordinateList, detector.params._railTrackWidth);
        // The test uses the center representation points, not the tracks fitted by Z above. The
        // result built so far is dropped when the contrast is too small.
        if (diffZ<diffZMin) {
            return null;
        }

        return res;
    }


    /**
     * Find trajectories of tracks from a segment
     * @param coordinateList coordinate list
     * @param centerLine center line
     * @param lineIndex index of the trajectory line
     * @param plane plane to use for using 2D points instead of 3D points
     * @param p0 point of the first track
     * @param p1 point of the second track
     * @param detector rail detector holding the parameters
     * @return the detected trajectory, null if none was found
     */
    protected static RailSegmentTrajectory detectRailSegment(List<Coord3dDouble> coordinateList, OLine3D centerLine, int lineIndex, OPlane3D plane, OPoint3D p0, OPoint3D p1, RailDetector detector) {

        // get parameters values for this segment
        double railTrackWidth = detector.params._railTrackWidth;
        double trackThickness = detector.params._trackThickness;

        double trackProxDist = detector.params._trackProxDist;
        double variation_dist_tracks_max = detector.params._variation_dist_tracks_max;
        double diffZMin = detector.params._diff_z_min;


        // convert coordinate list as plane coordinate list
        List planeCoordinates = PlaneUtils.convertToPlaneCoordinates(plane, coordinateList);

        // get corresponding tracks
        OPoint3D planeP0 = PlaneUtils.convertToPlanePoint(plane, p0);
        OPoint3D planeP1 = PlaneUtils.convertToPlanePoint(plane, p1);
        // Either fitted track may be missing, and then no trajectory is produced.
        OPoint3D[] planePoints = RailSegment.fitTrack2D(planeCoordinates, new OPoint3D[]{planeP0, planeP1}, true, false, detector);
        if (planePoints==null || planePoints[0]==null || planePoints[1]==null) {
            return null;
        }

        // check the distance variation between the 2 tracks
        double dist = planeP0.to2D().getDistance(planeP1.to2D());
        // dist is the separation of the input points, distTracks that of the fitted points. One
        // track width of change is tolerated. Input 1.5, fitted 1.7, width 0.07 and max 0.1 give
        // 0.2 - 0.07 = 0.13, which is rejected.
        double distTracks = planePoints[0].to2D().getDistance(planePoints[1].to2D());
        double diffDistCenterLine = Math.abs(distTracks - dist);
        if (diffDistCenterLine-railTrackWidth>variation_dist_tracks_max) {
            Message.print("DetectorRails", "Return null segment: variation in distance between tracks is more than allowed.");
            return null;
        }


        // search potential tracks
        Coord3dDouble[] leftRail = RailSegment.findTrackPoints(planePoints[0], planeCoordinates, railTrackWidth, trackThickness, trackProxDist, detector);
        Coord3dDouble[] rightRail = RailSegment.findTrackPoints(planePoints[1], planeCoordinates, railTrackWidth, trackThickness, trackProxDist, detector);
        if (leftRail==null || rightRail==null) {
            return null;
        }

        // convert tracks points to 3d
        OPoint3D[] finalPlanePoints = PlaneUtils.convertFromPlanePoints(plane, planePoints);
        leftRail = PlaneUtils.convertFromPlaneCoordinates(plane, leftRail);
        rightRail = PlaneUtils.convertFromPlaneCoordinates(plane, rightRail);


        // add line point track data
        OPoint3D trajectoryPoint = getTrajectoryPoint(centerLine, finalPlanePoints);
        // No side test against the center line here. Left and right simply follow the order of the
        // fitted points.
        RailSegmentTrajectory res = new RailSegmentTrajectory(trajectoryPoint, lineIndex, finalPlanePoints[0], finalPlanePoints[1]);
        res.setRepresentationPointsLeftTrack(leftRail);
        res.setRepresentationPointsRightTrack(rightRail);


        // test for removing irrelevant differences of Zs
        double diffZ = Utils.getMaxDiff(finalPlanePoints, coordinateList, railTrackWidth);
        if (diffZ<diffZMin) {
            return null;
        }

        return res;
    }

    /**
     * For each of the two points: absolute difference between the mean Z within distTracks/2 and
     * the mean Z in the ring out to 1.5*distTracks. The two differences are averaged. Called with
     * railTrackWidth: a width of 0.1 gives a disk of radius 0.05 and a ring out to 0.15. A
     * coordinate can count for both points.
     */
    private static double calculateZDifference(OPoint3D[] points, List<Coord3dDouble> coordinateList, double distTracks) {
        double diffZ0 = 0;
        double meanValDiff0 = 0;
        int cptValDiff0 = 0;
        double meanValDiffOut0 = 0;
        int cptValDiffOut0 = 0;

        double diffZ1 = 0;
        double meanValDiff1 = 0;
        int cptValDiff1 = 0;
        double meanValDiffOut1 = 0;
        int cptValDiffOut1 = 0;

        for (Coord3dDouble coord : coordinateList) {
            OPoint3D point = OPoint3D.fromCoordinate(coord, true);

            double dist = points[0].getDistance2D(point);
            if (dist<=distTracks*0.5d) {
                // value on rail
                meanValDiff0 += coord.getZ();
                cptValDiff0++;
            } else if (dist<=distTracks*1.5d) {
                // values out of rail
                meanValDiffOut0 += coord.getZ();
                cptValDiffOut0++;
            }

            dist = points[1].getDistance2D(point);
            if (dist<=distTracks*0.5d) {
                // value on rail
                meanValDiff1 += coord.getZ();
                cptValDiff1++;
            } else if (dist<=distTracks*1.5d) {
                // values out of rail
                meanValDiffOut1 += coord.getZ();
                cptValDiffOut1++;
            }
        }

        // 1.0* forces floating division. An empty disk or ring gives 0.0/0.0 = NaN, which carries
        // into the returned average.
        diffZ0 = Math.abs(meanValDiff0/(1.0*cptValDiff0) - meanValDiffOut0/(1.0*cptValDiffOut0));
        diffZ1 = Math.abs(meanValDiff1/(1.0*cptValDiff1) - meanValDiffOut1/(1.0*cptValDiffOut1));
        return 0.5*(diffZ0 + diffZ1);
    }

    /**
     * Point on the center line at the mean projection parameter of the points. Projections 0.2 and
     * 0.6 give 0.4. An empty array gives 0/0 = NaN. A null line gives null.
     */
    protected static OPoint3D getTrajectoryPoint(OLine3D centerLine, OPoint3D[] points) {
        if (centerLine==null) {
            return null;
        }
        double projection = 0;
        int cpt = 0;
        for (OPoint3D point : points) {
            projection += centerLine.getProjection(point);
            cpt++;
        }
        double trajectoryFactor = projection/(1d*cpt);
        return centerLine.getPoint(trajectoryFactor);
    }


    /**
     * Fit rails trajectory points correspond to a centerLine segment with the distance specified
     * @param inRailTrajectory trajectory to fit
     * @param coordinates coordinate list
     * @param centerLine center line
     * @param index index of the trajectory line
     * @param centerPlane plane to use for using 2D points instead of 3D points
     * @param distanceTracks distance to set between the trajectory points
     * @param detector rail detector holding the parameters
     * @return the fitted trajectory, null if it could not be computed
     */
    protected static RailSegmentTrajectory fitToDistance(RailSegmentTrajectory inRailTrajectory, List<Coord3dDouble> coordinates, OLine3D centerLine, int index, OPlane3D centerPlane, double distanceTracks, RailDetector detector) {
        if (centerLine==null) {
            return null;
        }

        // get parameters values for this segment
        double railTrackWidth = detector.params._railTrackWidth;
        double railTrackContext = detector.params._railTrackContext;

        // convert coordinate list as plane coordinate list
        List planeCoordinates = PlaneUtils.convertToPlaneCoordinates(centerPlane, coordinates);

        // set distance between the 2 tracks of the rail for the 2 possibilities
        OPoint3D point0 = PlaneUtils.convertToPlanePoint(centerPlane,  inRailTrajectory.leftTrack);
        OPoint3D point1 = PlaneUtils.convertToPlanePoint(centerPlane, inRailTrajectory.rightTrack);

        // Two hypotheses in plane coordinates: keep point0 with its partner distanceTracks toward
        // +X, or keep point1 with its partner toward -X. Each partner takes its Y from the other
        // track. point0 at x=0, point1 at x=1.6 and distance 1.5 give point0bis at x=1.5 and
        // point1bis at x=0.1.
        OPoint3D point0bis = new OPoint3D(point0.getX() + distanceTracks, point1.getY(), 0, true);
        OPoint3D point1bis = new OPoint3D(point1.getX() - distanceTracks, point0.getY(), 0, true);


        // move the rail to search the best solution
        OPoint3D[] planePoints;
        double diff0Bis = 0.5*(RailSegment.calculateDiffZ2D(planeCoordinates, point0, railTrackWidth, railTrackContext) + RailSegment.calculateDiffZ2D(planeCoordinates, point0bis, railTrackWidth, railTrackContext));
        double diff1Bis =  0.5*(RailSegment.calculateDiffZ2D(planeCoordinates, point1bis, railTrackWidth, railTrackContext) + RailSegment.calculateDiffZ2D(planeCoordinates, point1, railTrackWidth, railTrackContext));
        // Each hypothesis is scored by the mean Z contrast of its two points. Ties go to the
        // hypothesis that keeps point1.
        if (diff0Bis>diff1Bis) {
            planePoints = new OPoint3D[]{point0, point0bis};
        } else {
            planePoints = new OPoint3D[]{point1bis, point1};
        }

        // move the tracks to adjust the Y position
        planePoints[0] = RailSegment.moveTrackY(planeCoordinates, planePoints[0], railTrackWidth);
        planePoints[1] = RailSegment.moveTrackY(planeCoordinates, planePoints[1], railTrackWidth);

        // convert tracks points to 3D
        try {
            planePoints = PlaneUtils.convertFromPlanePoints(centerPlane, planePoints);
        } catch(Exception e) {
            // ignore conversion exceptions
        }
        // Covers a conversion that returns null or drops a point.
        if (planePoints==null || planePoints[0]==null || planePoints[1]==null) {
            return null;
        }

        // update rail track data
        OPoint3D trajectoryPoint = getTrajectoryPoint(centerLine, planePoints);
        // The result carries no representation points, so all four representation getters return
        // null for it.
        RailSegmentTrajectory res = new RailSegmentTrajectory(trajectoryPoint, index, planePoints[0], planePoints[1]);
        return res;
    }


    /**
     * Always the left track, then the right track.
     */
    protected List<SpatialPoint> getIntermediateResults() {
        return Arrays.asList(
                SpatialPoint.create(CoordinateModel.CM_3D, leftTrack.getCoordinate()),
                SpatialPoint.create(CoordinateModel.CM_3D, rightTrack.getCoordinate()));
    }
}
