package com.torvibex.app.ext.feature_detection.rails;

import com.torvibex.app.ext.feature_detection.math_tools.Clustering;
import com.torvibex.app.ext.feature_detection.math_tools.LineUtils;
import com.torvibex.app.ext.feature_detection.math_tools.PlaneUtils;
import com.torvibex.app.ext.feature_detection.math_tools.PointsUtils;
import com.torvibex.app.ext.feature_detection.math_tools.Vector;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPlane3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.tool.Strings;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * A single detected rail segment: its track line, its rail coordinates and its representation lines.
 */

public class SingleRailSegment {

    /**
     * correctDirection may replace this with the reversed line.
     */
    private OLine3D track;

    private double angle;

    // Outside, middle and inside lines of the rail.
    private OLine3D[] trackLines;

    // Start, center and end points of the rail.
    private Coord3dDouble[] railCoords;


    public SingleRailSegment(OLine3D t, double angle, List<Coord3dDouble> allPoints,
                             double railWidth) {
        // Both detector methods pass 0.0 as the angle.
        this.track = t;
        this.angle = angle;

        this.computeRailCoords(allPoints, railWidth);
    }


    protected OLine3D getTrack() {
        return track;
    }

    /**
     * Looks for the highest points of the rail near the start, the middle and the end of the track.
     *
     * @param points    Points to search in.
     * @param _maxDist  Maximum 3D distance of a point to the track position.
     */
    private void computeRailCoords(List<Coord3dDouble> points, double _maxDist) {
        // Start, middle and end of the track are each replaced by Utils.getTopZ of the points near
        // them; a position with no nearby point keeps the track coordinate.
        Coord3dDouble[] coords = new Coord3dDouble[]{
                track.getPoint0().getCoordinate(), track.getPoint(0.5).getCoordinate(),
                track.getPoint1().getCoordinate()};
        for(int i = 0; i < 3;i++) {
            List<Coord3dDouble> close = new ArrayList<>();
            for(Coord3dDouble p : points) {
                // Strict <, so a point exactly at _maxDist is left out. The constructor passes the
                // rail width here, e.g. 0.1 gives a sphere of radius 0.1.
                if(CoordinateUtils.distance3D(p, coords[i]) < _maxDist) {
                        close.add(p);
                }
            }
            if(!close.isEmpty()) {
                coords[i] = Utils.getTopZ(close);
            }
        }


        // A null center leaves railCoords null, and the three rail coord getters then return null.
        if (coords[1] == null) {
            return;
        }
        this.railCoords = coords;
    }


    private void setTrackLines(OLine3D trackOutsideLinePar, OLine3D trackMiddleLinePar,
                               OLine3D trackInsideLinePar) {
        this.trackLines = new OLine3D[]{trackOutsideLinePar, trackMiddleLinePar, trackInsideLinePar};
    }


    protected Coord3dDouble getTrackRepresentationPoint(double ratio, String position) {
        // Null until setTrackLines has been called.
        if (this.trackLines == null) {
            return null;
        }
        // Any position other than outside or inside selects the middle line.
        if (Strings.areEqual(position, ParamsDefinition.SELECTION_TRACK_POINT_OUTSIDE)) {
            return this.trackLines[0].getPoint(ratio).getCoordinate();
        } else if (Strings.areEqual(position, ParamsDefinition.SELECTION_TRACK_POINT_INSIDE)) {
            return this.trackLines[2].getPoint(ratio).getCoordinate();
        } else {
            return this.trackLines[1].getPoint(ratio).getCoordinate();
        }
    }


    protected static SingleRailSegment detectRailSegment0(List<Coord3dDouble> points,
                                                          Coord3dDouble[] startCoords, RailDetector detector) {
        final double _railTrackWidth = detector.params._railTrackWidth;
        final double _trackThickness = detector.params._trackThickness;
        final double _trackProxDist = detector.params._trackProxDist;
        final double _repos_tracks_step = detector.params._repos_tracks_step;
        final double _repos_tracks_step_max = detector.params._repos_tracks_step_max;
        OLine3D[] nearestOnLineLines = Utils.createFirstLines(startCoords);
        OLine3D startLine = nearestOnLineLines[0];
        /*
         * 1 - Search the position with the biggest height difference between the line and its surroundings. Move the line perpendicular to the startLine.
         */
        // get movement direction
        OLine2D perpLine2d = LineUtils.to2D(startLine).getPerpendicular(
                startLine.getPoint(0.5).to2D());
        // The move is perpendicular to the start line in XY only, through its midpoint;
        // normalizing makes an offset of i move the line i units.
        Vector movDirection = Vector.fromOPoints2D(perpLine2d.getPoint0(), perpLine2d.getPoint1());
        movDirection.normalize();
        // search step by step. Start from min and go during max
        double movMin = 0;
        double movMax = _repos_tracks_step_max;
        OLine3D bestLine = null;
        double bestHeight = 0;
        // Offsets run from 0 up to but not including the maximum, e.g. step 0.25 and max 1.0 give
        // 0, 0.25, 0.5, 0.75. A step that is not exact in binary can add or drop the last offset
        // through repeated adding. The step must be positive or the loop never ends.
        for(double i = movMin; i < movMax; i += _repos_tracks_step) {
            OLine3D movLine = Utils.moveLine(startLine, Utils.multiplyBy(movDirection, i));
            double hDiff = getHeightDifference(movLine, points, _railTrackWidth);
            // Strict > keeps the first of equal scores, so positive offsets win ties. A band
            // without points yields NaN, which fails every > comparison, so a NaN best is
            // replaced by the first score that is a number.
            if(bestLine == null || hDiff > bestHeight
                    || (Double.isNaN(bestHeight) && !Double.isNaN(hDiff))) {
                bestLine = movLine;
                bestHeight = hDiff;
            }
        }
        // search step by step in the opposite direction. Start from min+step and go during max
        for(double i = (movMin + _repos_tracks_step); i < movMax; i += _repos_tracks_step) {
            OLine3D movLine = Utils.moveLine(startLine,
                    Utils.multiplyBy(movDirection, (i * (-1.0))));
            double hDiff = getHeightDifference(movLine, points, _railTrackWidth);
            if(bestLine == null || hDiff > bestHeight
                    || (Double.isNaN(bestHeight) && !Double.isNaN(hDiff))) {
                bestLine = movLine;
                bestHeight = hDiff;
            }
        }
        /*
         * Define the box around the best line start and take the highest Z of the points inside it.
         */
        OLine3D directionLine = bestLine;
        OPoint3D foundP1 = bestLine.getPoint0().copy(true);
        double figureWidth = _railTrackWidth;
        boolean foundTop1 = false;
        OPoint3D foundP2 = bestLine.getPoint1().copy(true);
        boolean foundTop2 = false;
        // Square of half-side 0.5 × width in XY around the start point, e.g. width 0.2 gives ±0.1.
        // The end Z is read from a box of the same size around the end point. With no point
        // inside, the Z of bestLine's ends is kept.
        SpatialBounds figureBox = SpatialBounds.fromCoordinate(foundP1.getCoordinate(),
                0.5 * figureWidth, 0.5 * figureWidth, 0);
        SpatialBounds figureBoxEnd = SpatialBounds.fromCoordinate(foundP2.getCoordinate(),
                0.5 * figureWidth, 0.5 * figureWidth, 0);
        for(Coord3dDouble c : points) {
            if(figureBox.contains2D(c)) {
                if(!foundTop1 || c.getZ() > foundP1.getZ()) {
                    if(!foundTop1) {
                        // take out the "undefined" status
                        foundTop1 = true;
                    }
                    foundP1.setZ(c.getZ());
                }
            }
            if(figureBoxEnd.contains2D(c)) {
                if(!foundTop2 || c.getZ() > foundP2.getZ()) {
                    if(!foundTop2) {
                        // take out the "undefined" status
                        foundTop2 = true;
                    }
                    foundP2.setZ(c.getZ());
                }
            }
        }
        OLine3D figure = new OLine3D(foundP1, foundP2, true);
        /*
         * Create a new Segment from the found line
         */
        SingleRailSegment rSeg = new SingleRailSegment(figure, 0.0, points, detector.params
                ._railTrackWidth);
        OLine3D line = rSeg.getTrack();
        /* 1st step: find start and end plane */
        OPoint3D lineStart = line.getPoint0();
        OPoint3D lineEnd = line.getPoint1();
        OPlane3D startPlane = PlaneUtils.createVertical(rSeg.getTrack(), lineStart);
        OPlane3D endPlane = PlaneUtils.createVertical(rSeg.getTrack(), lineEnd);
        // Normalize the planes, so that the z axis is vertical, and then x and y are stable
        // during the process.
        OPlane3D normStartPlane = PlaneUtils.normalizePlane(startPlane);
        OPlane3D normEndPlane = PlaneUtils.normalizePlane(endPlane);
        /*
         * 2nd step: get points belonging to each plane
         */
        double planeThickness = detector.params._planeThickness;
        List<Coord3dDouble> startPoints = new ArrayList<>();
        List<Coord3dDouble> endPoints = new ArrayList<>();
        // A point within the thickness of both planes goes only to the start list, since the end
        // plane is tested in the else branch.
        for(Coord3dDouble point : points) {
            OPoint3D point3D = OPoint3D.fromCoordinate(point, true);
            double startDistance = normStartPlane.getDistance(point3D);
            if(startDistance <= planeThickness) {
                startPoints.add(PlaneUtils.convertToPlaneCoordinate(normStartPlane, point));
            } else {
                double endDistance = normEndPlane.getDistance(point3D);
                if(endDistance <= planeThickness) {
                    endPoints.add(PlaneUtils.convertToPlaneCoordinate(normEndPlane, point));
                }
            }
        }
        /*
         * 3rd step: fit start and end tracks points
         */
        OPoint3D fittedStart = PlaneUtils.convertToPlanePoint(normStartPlane,
                normStartPlane.getLineIntersection(line));
        OPoint3D fittedEnd = PlaneUtils.convertToPlanePoint(normEndPlane,
                normEndPlane.getLineIntersection(line));
        // Find start extremas
        double maxAcross = _railTrackWidth;
        double maxAlong = _trackThickness;
        double maxDist = _trackProxDist;

        Coord3dDouble[] startCoords2D = findRailEnds(fittedStart, startPoints, maxAcross, maxAlong,
                                                     maxDist, detector);
        // Find end extremas
        Coord3dDouble[] endCoords2D = findRailEnds(fittedEnd, endPoints, maxAcross, maxAlong,
                                                   maxDist, detector);

        Coord3dDouble[] startCoords3D = PlaneUtils.convertFromPlaneCoordinates(normStartPlane,
                startCoords2D);
        Coord3dDouble[] endCoords = PlaneUtils.convertFromPlaneCoordinates(normEndPlane,
                endCoords2D);
        // Build the three lines
        OLine3D trackInsideLine = OLine3D.fromCoordinates(startCoords3D[0], endCoords[0]);
        OLine3D trackMiddleLine = OLine3D.fromCoordinates(startCoords3D[1], endCoords[1]);
        OLine3D trackOutsideLine = OLine3D.fromCoordinates(startCoords3D[2], endCoords[2]);
        // Set these lines in the RailSegment object
        rSeg.setTrackLines(trackOutsideLine, trackMiddleLine, trackInsideLine);
        return rSeg;
    }


    /**
     * Detects the next rail segment inside the search area given by four coordinates.
     *
     * @param points       All points
     * @param slope        Not used.
     * @param startCoords  Corners of the search area
     * @param currentSeg   The actual detected rail segment
     * @param detector     Detector holding the parameters
     * @param debug        Whether debug output is printed
     *
     * @return the detected segment, or null if no track could be fitted
     */
    protected static SingleRailSegment detectRailSegment(List<Coord3dDouble> points,
                                                         double slope, Coord3dDouble[] startCoords, SingleRailSegment currentSeg,
                                                         RailDetector detector, boolean debug) {
        /* 0. Init Parameters */
        final double _planeThickness = detector.params._planeThickness;
        final double _railTrackWidth = detector.params._railTrackWidth;
        final double _trackThickness = detector.params._trackThickness;
        final double _trackProxDist = detector.params._trackProxDist;
        /* 1st step: find start and end planes. Planes are normalized. */
        SPart sPart = SPart.fromCoordinates(new Coord3dDouble[]{startCoords[0], startCoords[1],
                                                                       startCoords[3], startCoords[2]}, true);
        SPath searchPart = SPath.fromPart(sPart);

        List<Coord3dDouble> searchPoints = new ArrayList<Coord3dDouble>();
        for(Coord3dDouble c : points) {
            if(searchPart.contains(c.getX(), c.getY())) {
                searchPoints.add(c);
            }
        }

        OPoint3D p0 = OPoint3D.fromCoordinate(startCoords[0], true);
        OPoint3D p1 = OPoint3D.fromCoordinate(startCoords[1], true);
        // A point 1 unit above p0 makes the plane vertical through edge 0-1; p0 and p1 must differ
        // in XY or the three points are collinear.
        OPoint3D p4 = new OPoint3D(p0.getX(), p0.getY(), p0.getZ() + 1.0, true);
        OPlane3D plane1 = new OPlane3D(p0, p1, p4);
        OPoint3D p2 = OPoint3D.fromCoordinate(startCoords[2], true);
        OPoint3D p3 = OPoint3D.fromCoordinate(startCoords[3], true);
        // Same construction for edge 2-3; p2 and p3 must differ in XY.
        OPoint3D p5 = new OPoint3D(p2.getX(), p2.getY(), p2.getZ() + 1.0, true);
        OPlane3D plane2 = new OPlane3D(p2, p3, p5);
        // Normalize the planes, so that the z axis is vertical, and then x and y are stable
        // during the process.
        OPlane3D normPlane1 = PlaneUtils.normalizePlane(plane1);
        OPlane3D normPlane2 = PlaneUtils.normalizePlane(plane2);
        /*
         * 2nd step: get points belonging to each plane
         */
        List<Coord3dDouble> startPoints = new ArrayList<>();
        List<Coord3dDouble> endPoints = new ArrayList<>();
        // Only points inside the search area are used; a point near both planes goes to the start
        // list only.
        for(Coord3dDouble point : searchPoints) {
            OPoint3D point3D = OPoint3D.fromCoordinate(point, true);
            double dist1 = normPlane1.getDistance(point3D);
            if(dist1 <= _planeThickness) {
                startPoints.add(point);
            } else {
                double dist2 = normPlane2.getDistance(point3D);
                if(dist2 <= _planeThickness) {
                    endPoints.add(point);
                }
            }
        }
        /*
         * 3rd step: fit start and end tracks points
         */
        List<Coord3dDouble> startPointsPlanarCoordinates = PlaneUtils.convertToPlaneCoordinates(
                normPlane1, startPoints);

        OPoint3D trackStart = PlaneUtils.convertToPlanePoint(normPlane1, normPlane1.getLineIntersection(currentSeg.track));
        OPoint3D fittedStart = fitTrackPoint(startPointsPlanarCoordinates, trackStart, debug, detector);

        List<Coord3dDouble> endPointsPlanarCoordinates = PlaneUtils.convertToPlaneCoordinates(
                normPlane2, endPoints);
        OPoint3D trackEnd = PlaneUtils.convertToPlanePoint(normPlane2, normPlane2.getLineIntersection(currentSeg.track));
        OPoint3D fittedEnd = fitTrackPoint(endPointsPlanarCoordinates, trackEnd, debug, detector);
        // Both ends are fitted first; either failing discards the whole segment.
        if(fittedStart == null || fittedEnd == null) {
            return null;
        }
        Coord3dDouble[] startCoords2D = findRailEnds(fittedStart, startPointsPlanarCoordinates,
                                                     _railTrackWidth, _trackThickness, _trackProxDist, detector);
        Coord3dDouble[] endCoords2D = findRailEnds(fittedEnd, endPointsPlanarCoordinates,
                                                   _railTrackWidth, _trackThickness, _trackProxDist, detector);
        // continue with the real coordinates.
        OPoint3D trackStart3D = PlaneUtils.convertFromPlanePoint(normPlane1, fittedStart);
        OPoint3D trackEnd3D = PlaneUtils.convertFromPlanePoint(normPlane2, fittedEnd);
        Coord3dDouble[] startCoords3D = PlaneUtils.convertFromPlaneCoordinates(normPlane1,
                startCoords2D);
        Coord3dDouble[] endCoords3D = PlaneUtils.convertFromPlaneCoordinates(normPlane2,
                endCoords2D);
        // 4th: Build result.
        // 4.1 build the track
        OLine3D track = OLine3D.fromPoints(trackStart3D, trackEnd3D);
        // The rail coordinates are searched only among the points inside the search area, not
        // among all points.
        SingleRailSegment sRes = new SingleRailSegment(track, 0.0, searchPoints,
                                                       detector.params._railTrackWidth);
        // 4.2 build the line coordinates
        OLine3D insideLine = OLine3D.fromCoordinates(startCoords3D[0], endCoords3D[0]);
        OLine3D representationLine = OLine3D.fromCoordinates(startCoords3D[1], endCoords3D[1]);
        OLine3D outsideLine = OLine3D.fromCoordinates(startCoords3D[2], endCoords3D[2]);
        sRes.setTrackLines(outsideLine, representationLine, insideLine);
        return sRes;
    }


    /**
     * Calculates the difference between the mean height of the points close to a line and the mean height of the points around them.
     *
     * @param line     Line to which the distances will be calculated.
     * @param points   Coordinates
     * @param distance Width around the line
     *
     * @return the absolute difference of the mean heights
     */
    private static double getHeightDifference(OLine3D line, List<Coord3dDouble> points,
                                              double distance) {
        double above = 0.0;
        double below = 0.0;
        int aboveCount = 0;
        int belowCount = 0;
        for(Coord3dDouble p : points) {
            OPoint3D p3d = OPoint3D.fromCoordinate(p, true);
            double dist = line.getDistance(p3d);
            // Inner band reaches half the width from the line, outer band from half to 1.5 widths,
            // e.g. width 0.1 gives up to 0.05 and 0.05 to 0.15. Farther points are ignored.
            if(dist <= 0.5 * distance) {
                // point is "above"
                aboveCount++;
                above = above + p.getZ();
            } else if(dist <= 1.5 * distance) {
                // point is "below"
                below = below + p.getZ();
                belowCount++;
            }
        }
        // An empty band gives 0/0 in Java doubles, so the result is NaN.
        return Math.abs((above / (1.0 * aboveCount)) - (below / (1.0 * belowCount)));
    }


    protected Coord3dDouble getEnd() {
        return this.track.getPoint1().getCoordinate();
    }


    protected double getAngle() {
        return this.angle;
    }


    protected void correctDirection(SingleRailSegment toRailSegment) {
        // correct the direction of a rail if it is the wrong direction:
        // the projection of the start on the other track must not be after the projection of the end
        Coord3dDouble[] coordsThis = new Coord3dDouble[]{track.getPoint0().getCoordinate(),
                track.getPoint1().getCoordinate()};
        OLine3D lineTo = toRailSegment.getTrack();
        double projectionPoint0 = lineTo.getProjection(OPoint3D.fromCoordinate(coordsThis[0],
                                                                               false));
        double projectionPoint1 = lineTo.getProjection(OPoint3D.fromCoordinate(coordsThis[1],
                                                                               false));
        // Equal projections leave the direction unchanged.
        if(projectionPoint0 > projectionPoint1) {
            track = this.track.swapDirection();
        }
    }


    protected OLine3D getDirection() {
        return this.track;
    }


    protected Coord3dDouble getRailCenterCoord() {
        if (railCoords == null) {
            return null;
        }
        return railCoords[1];
    }


    protected Coord3dDouble getRailStartCoord() {
        if (railCoords == null) {
            return null;
        }
        return railCoords[0];
    }


    protected Coord3dDouble getRailEndCoord() {
        if (railCoords == null) {
            return null;
        }
        return railCoords[2];
    }


    /**
     * Tries to find the best track point across the planar points near a given start position. The position is moved
     * step by step to both sides; the one with the biggest height difference across the track is kept.
     *
     * @param planarPoints Points in plane coordinates
     * @param fittedStart  Initial position
     * @param debug        Whether debug output is printed
     * @param detector     Detector holding the parameters
     *
     * @return the fitted track point, or null if none is found
     */
    private static OPoint3D fitTrackPoint(List<Coord3dDouble> planarPoints, OPoint3D fittedStart,
                                          boolean debug, RailDetector detector) {
        /* 0. Init Parameters */
        final double _railTrackWidth = detector.params._railTrackWidth;
        final double _railTrackContext = detector.params._railTrackContext;
        final double _repos_tracks_step = detector.params._repos_tracks_step;
        final double _repos_tracks_step_max = detector.params._repos_tracks_step_max;
        final double _trackThickness = detector.params._trackThickness;
        final double _diff_z_min = detector.params._diff_z_min;
        if(planarPoints == null || planarPoints.isEmpty()) {
            return null;
        }
        // initialize with the start position
        OPoint3D fittedPoint = fittedStart;
        double maxDiffZ = getZDiffAcrossTrack(planarPoints, fittedPoint, _railTrackWidth,
                                              _railTrackContext);
        // count the top points in the column of the start position
        int startCount = countTopPointsInColumn(fittedStart, planarPoints, 0.5 * _railTrackWidth,
                                                _trackThickness);
        Utils.print(debug, "[fit track] context prev 0  = " + startCount);
        // let's try to move around the start point, and measure the number of counted top tracks
        // points,
        // and the max z difference.
        double movMin = _repos_tracks_step;
        double movMax = _repos_tracks_step_max;
        for(double i = movMin; i < movMax; i += _repos_tracks_step) {
            // Candidates keep the start Y and set Z to 0; only X moves, which in plane coordinates
            // is across the track.
            OPoint3D pos = new OPoint3D(fittedStart.getX() + i, fittedStart.getY(), 0.0, true);
            int topPointsCount = countTopPointsInColumn(pos, planarPoints, 0.5 * _railTrackWidth,
                                                        _trackThickness);
            // A side position is scored only with more than a quarter of the start column's top
            // points, e.g. 20 at the start needs at least 6. With 0 at the start, any non-empty
            // column qualifies.
            if(topPointsCount > 0.25 * startCount) {
                double posDiffZ = getZDiffAcrossTrack(planarPoints, pos, _railTrackWidth,
                                                      _railTrackContext);
                Utils.print(debug, "[fit track]   x " + i + "  count " + topPointsCount + "   diff "
                                           + posDiffZ);
                // Strict >, with +i tested before −i, so on equal scores the smaller offset and
                // the positive side win.
                if(posDiffZ > maxDiffZ) {
                    // improvement: we want to take the position
                    maxDiffZ = posDiffZ;
                    fittedPoint = pos.copy(true);
                    Utils.print(debug, "[fit track]      new best diff ");
                }
            }
            pos = new OPoint3D(fittedStart.getX() - i, fittedStart.getY(), 0.0, true);
            topPointsCount = countTopPointsInColumn(pos, planarPoints, 0.5 * _railTrackWidth,
                                                    _trackThickness);
            if(topPointsCount > 0.25 * startCount) {
                double posDiffZ = getZDiffAcrossTrack(planarPoints, pos, _railTrackWidth,
                                                      _railTrackContext);
                Utils.print(debug, "[fit track]   x -" + i + "  count " + topPointsCount + "   diff "
                                           + posDiffZ);
                if(posDiffZ > maxDiffZ) {
                    // improvement: we want to take the position
                    maxDiffZ = posDiffZ;
                    fittedPoint = pos.copy(true);
                    Utils.print(debug, "[fit track]      new best diff ");
                }
            }
        }
        // 2. check the result against the minimum difference
        if(maxDiffZ < _diff_z_min) {
            Message.print("DetectorRails",
                          "Failed to find track 1 because minimum difference in Z not found. Difference in Z: "
                                  + maxDiffZ + "; difference minimum: " + _diff_z_min + ".");
            fittedPoint = null;
        }
        if(fittedPoint == null) {
            return null;
        }
        // 3. get the track point corresponding to the fitted position
        OPoint3D trackPoint = getTrackPointAt(planarPoints, fittedPoint, _railTrackWidth);
        if(trackPoint == null) {
            return null;
        }
        return trackPoint;
    }


    private static int countTopPointsInColumn(OPoint3D colPoint, List<Coord3dDouble> planarPoints,
                                              double maxAcross, double tolAlong) {
        // 1. collect points of the column, filtered along x.
        List<Coord3dDouble> colPoints = new ArrayList<>();
        for(Coord3dDouble c : planarPoints) {
            if(Math.abs(c.getX() - colPoint.getX()) < maxAcross) {
                colPoints.add(c);
            }
        }
        if(colPoints.isEmpty()) {
            return 0;
        }
        // 2. count the points the closest to the top (in z)
        SpatialBounds colBox = PointsUtils.getBounds(colPoints);
        int topPointsCount = 0;
        for(Coord3dDouble c : colPoints) {
            // A point is a top point when its Z is within tolAlong of the column maximum; the
            // maximum itself always counts, so a non-empty column gives at least 1.
            if(c.getZ() >= colBox.getMaxZ() - tolAlong) {
                topPointsCount++;
            }
        }
        return topPointsCount;
    }


    private static double getZDiffAcrossTrack(List<Coord3dDouble> planarPoints, OPoint3D colPoint,
                                              double maxAcross, double radius) {
        double minSide = 0.0;
        // maxTopY starts at 0.0, so top points with negative Y never raise it.
        double maxTopY = 0.0;
        double maxSide = 0.0;
        int minSideCount = 0;
        int topCount = 0;
        int maxSideCount = 0;
        // 1. loop across all points within the track width plus a radius on the x axis.
        for(Coord3dDouble c : planarPoints) {
            // 1.1 - keep only points within the tracks radius
            if(c.getX() < colPoint.getX() - 0.5 * maxAcross - radius
                    || c.getX() > colPoint.getX() + 0.5 * maxAcross + radius) {
                continue;
            }
            // 1.2 - then, as the points are planar, we can use x and y coordinates
            if(c.getX() < colPoint.getX() - 0.5 * maxAcross) {
                // left side
                minSide += c.getY();
                minSideCount++;
            } else if(c.getX() > colPoint.getX() + 0.5 * maxAcross) {
                // right side
                maxSide += c.getY();
                maxSideCount++;
            } else {
                if(c.getY() > maxTopY) {
                    maxTopY = c.getY();
                }
                topCount++;
            }
        }
        double minSideDist = minSide / (1.0 * minSideCount);
        double maxSideDist = maxSide / (1.0 * maxSideCount);
        // 2. the return value corresponds to the max top minus either the left border or the
        // right border
        double res = 0.0;
        // The side with more points is the reference and a tie uses the right side. If both sides
        // are empty while the top is not, the right mean is 0/0 and the result is NaN.
        if(topCount == 0) {
            res = 0.0;
        } else if(minSideCount > maxSideCount) {
            // left border at the top
            res = maxTopY - minSideDist;
        } else {
            // right border at the top
            res = maxTopY - maxSideDist;
        }
        return res;
    }


    private static OPoint3D getTrackPointAt(List<Coord3dDouble> planarPoints, OPoint3D colPoint,
                                            double maxAcross) {
        if(planarPoints == null || planarPoints.isEmpty()) {
            return null;
        }
        // 1. collect points of the column, filtered along x.
        List<Coord3dDouble> colPoints = new ArrayList<>();
        for(Coord3dDouble c : planarPoints) {
            // Inclusive band of half the width, while countTopPointsInColumn uses a strict bound.
            if(Math.abs(c.getX() - colPoint.getX()) <= 0.5 * maxAcross) {
                colPoints.add(c);
            }
        }
        if(colPoints.isEmpty()) {
            return null;
        }
        // 2. the top is the max Y of the bounds. Its X is the mean X of the points.
        SpatialBounds colBox = PointsUtils.getBounds(colPoints);
        double xTot = 0.0;
        for(Coord3dDouble c : colPoints) {
            xTot += c.getX();
        }
        double xAvg = xTot / (1.0 * colPoints.size());
        // X is the mean X of the column, e.g. 1.0, 1.2 and 1.4 give 1.2; Y is the column's highest
        // Y; Z comes from colPoint.
        OPoint3D res = new OPoint3D(xAvg, colBox.getMaxY(), colPoint.getZ(), true);
        return res;
    }


    /**
     * Takes a group of 2D points and for every step along x keeps the points close to the lowest Y of that step.
     *
     * @param pointsPar       List with all points.
     * @param _nullNbStep     Step along x.
     * @param _top_points_tol Tolerance above the lowest Y.
     *
     * @return all points whose Y is lower or equal than the lowest Y of their step plus the tolerance.
     */
    public static List<Coord3dDouble> cleanCoordinates2D(List<Coord3dDouble> pointsPar,
                                                         double _nullNbStep, double _top_points_tol) {
        if(pointsPar == null || pointsPar.isEmpty()) {
            return new ArrayList<>();
        }
        // 1 - initialize
        SpatialBounds trackBounds = PointsUtils.getBounds(pointsPar);
        List<Coord3dDouble> restPoints = new ArrayList<>(pointsPar);
        List<Coord3dDouble> topPoints = new ArrayList<>();
        // 2 - loop along x
        for(double x = trackBounds.getMinX(); x <= trackBounds.getMaxX(); x += _nullNbStep) {
            // 2.1 - loop in the rest, select and measure minY at the same time
            List<Coord3dDouble> segPoints = new ArrayList<>();
            double segMinY = 0;
            boolean initMinY = false;
            for(Coord3dDouble c : restPoints) {
                if(c.getX() >= x + _nullNbStep) {
                    // outside range
                    continue;
                } else {
                    // selected point
                    segPoints.add(c);
                    // include in segment min
                    if(!initMinY || c.getY() < segMinY) {
                        initMinY = true;
                        segMinY = c.getY();
                    }
                }
            }
            // 2.2 - remove the collected points from the rest
            restPoints.removeAll(segPoints);
            // 2.3 - append the top points in the segment range
            for(Coord3dDouble c : segPoints) {
                // Keeps points up to the slice's lowest Y plus the tolerance, e.g. minimum 2.0 and
                // tolerance 0.1 keep Y up to 2.1.
                if(c.getY() <= segMinY + _top_points_tol) {
                    topPoints.add(c);
                }
            }
        }
        // 3 - return the resulting points
        return topPoints;
    }


    /**
     * Retrieves the coordinates (tipL,tipC,tipR) of the rail around a point of a plane.
     *
     * @param alongEdgePoint        Fitted point in plane coordinates
     * @param acrossEdgeCoordinates Points in plane coordinates
     * @param _railTrackWidth       Maximum distance along x
     * @param _trackThickness       Maximum distance along y
     * @param _trackProxDist        Clustering distance
     * @param detector              Detector holding the progress monitor
     * @return the three corner coordinates of the biggest cluster
     */

    private static Coord3dDouble[] findRailEnds(OPoint3D alongEdgePoint,
                                                List<Coord3dDouble> acrossEdgeCoordinates,
                                                double _railTrackWidth, double _trackThickness,
                                                double _trackProxDist, RailDetector detector) {
        // 1 - find the points of the box around the point
        List<Coord3dDouble> pointsMainBox = new ArrayList<>();
        for(Coord3dDouble c : acrossEdgeCoordinates) {
            // Across, the box reaches the full width on each side, inclusive; along, it stays
            // strictly within the thickness.
            if(Math.abs((alongEdgePoint.getX() - c.getX())) > _railTrackWidth) {
                continue;
            }
            if(Math.abs((alongEdgePoint.getY() - c.getY())) >= _trackThickness) {
                continue;
            }
            // coordinate is in the range for this track
            pointsMainBox.add(c);
        }
        // 2 - find the cluster that groups the biggest number of points
        List<Coord3dDouble> coords = getCluster(pointsMainBox, _trackProxDist, detector);
        return getCornerCoordinates(coords);
    }




    /**
     * Groups 2D points to clusters whose points are no further away than a maximum distance.
     *
     * @param pointsPar Points to group
     * @param _maxDist  Maximum distance
     * @param detector  Detector holding the progress monitor
     *
     * @return The biggest group or null if no group is identified.
     */
    public static List<Coord3dDouble> getCluster(List<Coord3dDouble> pointsPar, double _maxDist,
                                                 RailDetector detector) {
        // 1 - get all clusters
        List<List<Coord3dDouble>> clusters = Clustering.getClusters2D(pointsPar, _maxDist, 1,
                                                                      detector.getProgressMonitor());
        if(clusters == null || clusters.isEmpty()) {
            return null;
        }
        // 2 - find the biggest cluster
        List<Coord3dDouble> longestCluster = null;
        for(List<Coord3dDouble> cluster : clusters) {
            // Strict < keeps the first of equally large clusters.
            if(longestCluster == null || longestCluster.size() < cluster.size()) {
                longestCluster = cluster;
            }
        }
        return longestCluster;
    }


    /**
     * Get the coordinates closest to the top corners and top middle of the bounding box around a cluster
     *
     * @param points Points of the cluster
     *
     * @return {Upper Left,Upper Middle,Upper Right}
     */
    private static Coord3dDouble[] getCornerCoordinates(List<Coord3dDouble> points) {
        SpatialBounds bounds = PointsUtils.getBounds(points);
        // establish which corner coordinates are needed
        Coord2dDouble c1 = new Coord2dDouble(bounds.getMinX(), bounds.getMaxY());
        Coord2dDouble c2 = new Coord2dDouble(bounds.getCenterX(), bounds.getMaxY());
        Coord2dDouble c3 = new Coord2dDouble(bounds.getMaxX(), bounds.getMaxY());
        // variable initialization
        Coord3dDouble[] coords = new Coord3dDouble[]{null, null, null};
        // The null checks, not these 0.0 distances, make the first point the initial pick for
        // every target.
        double[] distances = new double[]{0.0, 0.0, 0.0};
        // loop through the Coordinates and store the closest Coordinate for every corner
        // and its distance
        for(Coord3dDouble point : points) {
            double distCl = CoordinateUtils.distance2D(point, c1);
            if(coords[0] == null || distCl < distances[0]) {
                coords[0] = point;
                distances[0] = distCl;
            }
            double distCC = CoordinateUtils.distance2D(point, c2);
            if(coords[1] == null || distCC < distances[1]) {
                coords[1] = point;
                distances[1] = distCC;
            }
            double distCR = CoordinateUtils.distance2D(point, c3);
            if(coords[2] == null || distCR < distances[2]) {
                coords[2] = point;
                distances[2] = distCR;
            }
        }
        // Set Z back to 0
        coords[0].setZ(0.0);
        coords[1].setZ(0.0);
        coords[2].setZ(0.0);
        // set x of center to center between point 1 and 3
        coords[1] = new OPoint3D(0.5 * (coords[0].getX() + coords[2].getX()), coords[1].getY(),
                0.0, true).getCoordinate();
        return coords;
    }
}
