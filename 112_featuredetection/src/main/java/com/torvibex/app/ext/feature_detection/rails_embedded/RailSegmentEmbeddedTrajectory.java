/*
 * Detects a pair of rails along one segment of a trajectory line from 3D point coordinates, and
 * holds the result: a point on the line, the line's index, one point per rail, and optional
 * three-point representations per rail. The static detectors build candidate rail points and
 * refine them in a vertical or supplied plane through RailSegmentEmbedded.findTrackPoints or
 * fitTrack2D. They convert the results back to world coordinates and reject pairs whose Z contrast
 * is below _diff_z_min. fitToDistance rebuilds a pair at a given spacing in plane coordinates.
 * Setting a primary representation array replaces that rail's point with the array's center entry,
 * so later reads see the refined position.
 */
package com.torvibex.app.ext.feature_detection.rails_embedded;

import com.torvibex.app.ext.feature_detection.math_tools.LineUtils;
import com.torvibex.app.ext.feature_detection.math_tools.PlaneUtils;
import com.torvibex.app.ext.feature_detection.math_tools.Vector;
import com.torvibex.app.ext.feature_detection.rails.ParamsDefinition;
import com.torvibex.app.ext.feature_detection.rails.Utils;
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
 * Instances are built by the static methods below; the instance methods only read or replace the
 * stored points.
 */
public class RailSegmentEmbeddedTrajectory {

	/**
	 * Point on the trajectory line at the mean projection parameter of both rail points, as
	 * computed by averageProjectionOnLine; it is null when no line was given.
	 */
	private OPoint3D trajectoryPoint;
	private int trajectoryLineIndex;
	/**
	 * Rail points; each is replaced by the center entry (index 1) of its representation array when
	 * that array is set.
	 */
	private OPoint3D leftTrack;
	private OPoint3D rightTrack;

	/**
	 * Three points per rail, read by the getters as index 0 outside, 1 center, 2 inside; null
	 * until set.
	 */
	private Coord3dDouble[] leftTrackRepresentationPoints;
	private Coord3dDouble[] rightTrackRepresentationPoints;
	
	/**
	 * Same layout as the primary arrays, filled from the offset parallel plane in
	 * detectRailSegment0; setting them leaves the rail points unchanged.
	 */
	private Coord3dDouble[] leftTrackRepresentationPointsSecondary;
	private Coord3dDouble[] rightTrackRepresentationPointsSecondary;
	

	/**
	 * Stores the arguments as given; the representation arrays stay null, so the representation
	 * getters return null until a setter runs.
	 */
	public RailSegmentEmbeddedTrajectory(OPoint3D trajectoryPoint,
			int trajectoryLineIndex, OPoint3D leftTrack, OPoint3D rightTrack) {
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
	
	/**
	 * The array needs at least two entries here and three for the inside selection. The rail point
	 * becomes a new point from the center entry, so getDistRails and getTrackCoords then use the
	 * center, not the constructor's point.
	 */
	protected void setRepresentationPointsLeftTrack(Coord3dDouble[] left) {
		this.leftTrackRepresentationPoints = left;
		this.leftTrack = OPoint3D.fromCoordinate(left[1], true);
	}
	
	protected void setRepresentationPointsRightTrack(Coord3dDouble[] right) {
		this.rightTrackRepresentationPoints = right;
		this.rightTrack = OPoint3D.fromCoordinate(right[1], true);
	}
	
	protected void setRepresentationPoints1(Coord3dDouble[] leftSecondary, Coord3dDouble[] rightSecondary) {
		this.leftTrackRepresentationPointsSecondary = leftSecondary;
		this.rightTrackRepresentationPointsSecondary = rightSecondary;
	}

	/**
	 * Maps the selection constant to an array index; any string matching none of the three
	 * constants falls back to the center entry, the same as CENTER.
	 */
	protected Coord3dDouble getLeftTrackRepresentationPoint(String selection) {
		if (leftTrackRepresentationPoints == null) {
			return null;
		}
		if (Strings.areEqual(selection, ParamsDefinition.SELECTION_TRACK_POINT_OUTSIDE)) {
			return leftTrackRepresentationPoints[0];
		} else if (Strings.areEqual(selection, ParamsDefinition.SELECTION_TRACK_POINT_CENTER)) {
			return leftTrackRepresentationPoints[1];
		} else if (Strings.areEqual(selection, ParamsDefinition.SELECTION_TRACK_POINT_INSIDE)) {
			return leftTrackRepresentationPoints[2];
		}
		
		return leftTrackRepresentationPoints[1];
	}
	
	/**
	 * Same mapping as getLeftTrackRepresentationPoint, applied to the right rail's primary array.
	 */
	protected Coord3dDouble getRightTrackRepresentationPoint(String selection) {
		if (rightTrackRepresentationPoints == null) {
			return null;
		}
		if (Strings.areEqual(selection, ParamsDefinition.SELECTION_TRACK_POINT_OUTSIDE)) {
			return rightTrackRepresentationPoints[0];
		} else if (Strings.areEqual(selection, ParamsDefinition.SELECTION_TRACK_POINT_CENTER)) {
			return rightTrackRepresentationPoints[1];
		} else if (Strings.areEqual(selection, ParamsDefinition.SELECTION_TRACK_POINT_INSIDE)) {
			return rightTrackRepresentationPoints[2];
		}
		
		return rightTrackRepresentationPoints[1];
	}
	
	/**
	 * Same mapping, applied to the left rail's secondary array; it returns null until
	 * setRepresentationPoints1 has run.
	 */
	protected Coord3dDouble getLeftTrackRepresentationPoint1(String selection) {
		if (leftTrackRepresentationPointsSecondary == null) {
			return null;
		}
		if (Strings.areEqual(selection, ParamsDefinition.SELECTION_TRACK_POINT_OUTSIDE)) {
			return leftTrackRepresentationPointsSecondary[0];
		} else if (Strings.areEqual(selection, ParamsDefinition.SELECTION_TRACK_POINT_CENTER)) {
			return leftTrackRepresentationPointsSecondary[1];
		} else if (Strings.areEqual(selection, ParamsDefinition.SELECTION_TRACK_POINT_INSIDE)) {
			return leftTrackRepresentationPointsSecondary[2];
		}
		
		return leftTrackRepresentationPointsSecondary[1];
	}
	
	/**
	 * Same mapping, applied to the right rail's secondary array.
	 */
	protected Coord3dDouble getRightTrackRepresentationPoint1(String selection) {
		if (rightTrackRepresentationPointsSecondary == null) {
			return null;
		}
		if (Strings.areEqual(selection, ParamsDefinition.SELECTION_TRACK_POINT_OUTSIDE)) {
			return rightTrackRepresentationPointsSecondary[0];
		} else if (Strings.areEqual(selection, ParamsDefinition.SELECTION_TRACK_POINT_CENTER)) {
			return rightTrackRepresentationPointsSecondary[1];
		} else if (Strings.areEqual(selection, ParamsDefinition.SELECTION_TRACK_POINT_INSIDE)) {
			return rightTrackRepresentationPointsSecondary[2];
		}
		
		return rightTrackRepresentationPointsSecondary[1];
	}
	
	/**
	 * Horizontal separation only: Z differences between the rails are ignored. Both rail points
	 * must be set.
	 */
	protected double getDistRails() {
		return leftTrack.getDistance2D(rightTrack);
	}

	
	/**
	 * Returns a two-element array in left, right order, with a null entry for any rail point that
	 * is unset.
	 */
	protected Coord3dDouble[] getTrackCoords() {
		Coord3dDouble left = null;
		Coord3dDouble right = null;
		if (leftTrack != null) {
			left = leftTrack.getCoordinate();
		}
		if (rightTrack != null) {
			right = rightTrack.getCoordinate();
		}
		return new Coord3dDouble[] {left, right};
	}


	protected OPoint3D getTrajectoryPoint() {
		return trajectoryPoint;
	}

	protected int getTrajectoryLineIndex() {
		return trajectoryLineIndex;
	}
	
	
	/**
	 * Runs the same pipeline as detectRailSegment0 with only the main vertical plane: initial
	 * points, spacing, sliding, snapping, left/right assignment, plane refinement and the Z
	 * contrast test. The secondary representation points stay null.
	 */
	protected static RailSegmentEmbeddedTrajectory detectRailSegment0SAVE(List<Coord3dDouble> coords, Coord3dDouble[] candidateCoords, 
			OLine3D trajectoryLine, int trajectoryLineIndex, RailDetector detector) {
		
		
		// _distanceTracks is read as a Double and may be null, in which case the spacing step
		// below is skipped.
		Double distTracks = detector.params._distanceTracks;
		double railGauge = detector.params._railTrackWidth;
		double trackThickness = detector.params._trackThickness;
		double trackProximityDistanceMax = detector.params._trackProxDist;
		
		double reposition_step = detector.params._repos_tracks_step;
		double reposition_step_max = detector.params._repos_tracks_step_max;
		
		
		OLine3D[] firstLines = Utils.createFirstLines(candidateCoords);
		// Both initial rail points are projections of the same coordinate, candidateCoords[0],
		// onto the two first lines.
		OPoint3D[] trackPoints = new OPoint3D[] {firstLines[0].getProjectionPoint(OPoint3D.fromCoordinate(candidateCoords[0], true)),
				firstLines[1].getProjectionPoint(OPoint3D.fromCoordinate(candidateCoords[0], true))};
		
		
		double trackZDist = trackPoints[0].getDistance2D(trackPoints[1]);
		// The excess of the current horizontal spacing over the target is passed on; e.g. points
		// 1.60 apart with a target of 1.50 pass 0.10, and the value is negative when the points
		// are closer than the target.
		if (!(distTracks == null)) {
			trackPoints = Utils.movePointsCloser(trackPoints, (trackZDist - distTracks));	
		}
		
		
		// Sliding picks the horizontal position by height contrast first; snapping then changes
		// only Z, so the chosen X and Y are kept.
		trackPoints = slideToBestFit(trackPoints, coords, 
				railGauge, reposition_step, reposition_step_max); // keeps a fixed track separation
		
		trackPoints = snapToLowestPoints(trackPoints, coords, railGauge);
		
		
		OPoint3D trajectoryPoint = averageProjectionOnLine(trajectoryLine, trackPoints);
		RailSegmentEmbeddedTrajectory resp;
		// The rail lying left of the 2D trajectory line becomes the left rail, so the order does
		// not depend on how the first lines were created.
		if (LineUtils.isToLeft(LineUtils.to2D(trajectoryLine), trackPoints[0].to2D())) {
			resp = new RailSegmentEmbeddedTrajectory(trajectoryPoint, trajectoryLineIndex, trackPoints[0], trackPoints[1]);
		} else {
			resp = new RailSegmentEmbeddedTrajectory(trajectoryPoint, trajectoryLineIndex, trackPoints[1], trackPoints[0]);
		}
		
		// fit tracks to plane
		OPoint3D meanPoint = trajectoryLine.getPoint(0.5*(trajectoryLine.getProjection(resp.leftTrack) 
					+ trajectoryLine.getProjection(resp.rightTrack)));
		// The plane is created from the trajectory line through the point midway between both
		// rails' projections, then verticalized and normalized; it uses the slid and snapped rail
		// points, before the setters below replace them.
		OPlane3D vPlane = PlaneUtils.createVertical(trajectoryLine, meanPoint);
		vPlane = PlaneUtils.verticalizePlane(vPlane);
		OPlane3D plane = PlaneUtils.normalizePlane(vPlane);
		
		
		double distBuffer = detector.params._planeThickness; 
		List<Coord3dDouble> candidateCoordsPlane = new ArrayList<Coord3dDouble>();
		// Only coordinates within _planeThickness of the plane are kept, stored in plane
		// coordinates because the rail search works in that frame.
		for (Coord3dDouble coord : coords) {
			OPoint3D point = OPoint3D.fromCoordinate(coord, true);
			if (plane.getDistance(point) <= distBuffer) {
				candidateCoordsPlane.add(PlaneUtils.convertToPlaneCoordinate(plane, coord));
			}
		}
		
		OPoint3D[] candidatePlane =  new OPoint3D[] {PlaneUtils.convertToPlanePoint(plane, resp.leftTrack), 
				PlaneUtils.convertToPlanePoint(plane, resp.rightTrack)};

		// Each rail is searched among the same plane coordinates, starting from its own
		// plane-converted position.
		Coord3dDouble[] leftCoordsPlane = RailSegmentEmbedded.findTrackPoints(candidatePlane[0], candidateCoordsPlane, railGauge, trackThickness, 
				trackProximityDistanceMax, detector);
		Coord3dDouble[] rightCoordsPlane = RailSegmentEmbedded.findTrackPoints(candidatePlane[1], candidateCoordsPlane, railGauge, trackThickness, 
				trackProximityDistanceMax, detector);

		// convert back
		Coord3dDouble[] leftCoords = PlaneUtils.convertFromPlaneCoordinates(plane, leftCoordsPlane);
		Coord3dDouble[] rightCoords = PlaneUtils.convertFromPlaneCoordinates(plane, rightCoordsPlane);

		
		// These setters replace leftTrack and rightTrack with the center entries, so the returned
		// segment reports the refined positions.
		resp.setRepresentationPointsLeftTrack(leftCoords);
		resp.setRepresentationPointsRightTrack(rightCoords);
		
		// investigate the Z values between the tracks --> variation distance for 3D tracks
		OPoint3D leftCandidate = OPoint3D.fromCoordinate(leftCoords[0], true);
		OPoint3D rightCandidate = OPoint3D.fromCoordinate(rightCoords[0], true);
		OPoint3D[] topRailPointsExtract = new OPoint3D[] {leftCandidate, rightCandidate};
		// The contrast is measured from the outside entries (index 0) of both rails; below
		// _diff_z_min the whole segment is rejected even though the refinement succeeded.
		double maxDiffZ4 = Utils.getMaxDiffEmbedded(topRailPointsExtract, coords, railGauge);
		
		if (maxDiffZ4 < detector.params._diff_z_min) {
			// maximum difference in Z is too small: not a valid 3D pair of tracks
			return null;
		}
		
		
		return resp;
	}
	
	
	/**
	 * Like detectRailSegment0SAVE, but it also refines each rail in a second plane parallel to the
	 * main one, offset by the vector from candidateCoords[0] to candidateCoords[1], and stores
	 * those results as secondary representation points. It returns null when the main-plane search
	 * fails for either rail or the Z contrast is too low.
	 */
	protected static RailSegmentEmbeddedTrajectory detectRailSegment0(List<Coord3dDouble> coords, Coord3dDouble[] candidateCoords, 
			OLine3D trajectoryLine, int trajectoryLineIndex, RailDetector detector) {
		Double distTracks = detector.params._distanceTracks;
		double railGauge = detector.params._railTrackWidth;
		double trackThickness = detector.params._trackThickness;
		double trackProximityDistanceMax = detector.params._trackProxDist;
		double reposition_step = detector.params._repos_tracks_step;
		double reposition_step_max = detector.params._repos_tracks_step_max;
		OLine3D[] firstLines = Utils.createFirstLines(candidateCoords);
		OPoint3D[] trackPoints = new OPoint3D[] {firstLines[0].getProjectionPoint(OPoint3D.fromCoordinate(candidateCoords[0], true)),
				firstLines[1].getProjectionPoint(OPoint3D.fromCoordinate(candidateCoords[0], true))};
		double trackZDist = trackPoints[0].getDistance2D(trackPoints[1]);
		if (!(distTracks == null)) {
			trackPoints = Utils.movePointsCloser(trackPoints, (trackZDist - distTracks));	
		}
		trackPoints = slideToBestFit(trackPoints, coords, 
				railGauge, reposition_step, reposition_step_max); // keeps a fixed track separation
		trackPoints = snapToLowestPoints(trackPoints, coords, railGauge);
		OPoint3D trajectoryPoint = averageProjectionOnLine(trajectoryLine, trackPoints);
		RailSegmentEmbeddedTrajectory resp;
		if (LineUtils.isToLeft(LineUtils.to2D(trajectoryLine), trackPoints[0].to2D())) {
			resp = new RailSegmentEmbeddedTrajectory(trajectoryPoint, trajectoryLineIndex, trackPoints[0], trackPoints[1]);
		} else {
			resp = new RailSegmentEmbeddedTrajectory(trajectoryPoint, trajectoryLineIndex, trackPoints[1], trackPoints[0]);
		}
		// fit tracks to plane
		OPoint3D meanPoint = trajectoryLine.getPoint(0.5*(trajectoryLine.getProjection(resp.leftTrack) 
					+ trajectoryLine.getProjection(resp.rightTrack)));
		OPlane3D vPlane = PlaneUtils.createVertical(trajectoryLine, meanPoint);
		vPlane = PlaneUtils.verticalizePlane(vPlane);
		OPlane3D plane = PlaneUtils.normalizePlane(vPlane);
		// The same vector both offsets the parallel plane and, further down, shifts the rail
		// starting points for the search in that plane.
		Vector normalVector = new Vector(candidateCoords[0], candidateCoords[1]);
		OPlane3D eccentricPlane = PlaneUtils.getParallel(plane, normalVector);
		
		double distBuffer = detector.params._planeThickness; 
		
		List<Coord3dDouble> candidateCoordsPlane = new ArrayList<Coord3dDouble>();
		List<Coord3dDouble> candidateCoordsEccentricPlane = new ArrayList<Coord3dDouble>();
		// One pass fills both lists; a coordinate near both planes goes into each, converted to
		// that plane's frame.
		for (Coord3dDouble coord : coords) {
			OPoint3D point = OPoint3D.fromCoordinate(coord, true);
			if (plane.getDistance(point) <= distBuffer) {
				candidateCoordsPlane.add(PlaneUtils.convertToPlaneCoordinate(plane, coord));
			}
			if (eccentricPlane.getDistance(point) <= distBuffer) {
				candidateCoordsEccentricPlane.add(PlaneUtils.convertToPlaneCoordinate(eccentricPlane, coord));
			}
		}
		
		OPoint3D[] candidatePlane =  new OPoint3D[] {PlaneUtils.convertToPlanePoint(plane, resp.leftTrack), 
				PlaneUtils.convertToPlanePoint(plane, resp.rightTrack)};
		OPoint3D[] candidateEccentricPlane = new OPoint3D[] {PlaneUtils.convertToPlanePoint(eccentricPlane, Utils.movePoint(resp.leftTrack, normalVector)),
				PlaneUtils.convertToPlanePoint(eccentricPlane, Utils.movePoint(resp.rightTrack, normalVector))};
		
		Coord3dDouble[] leftCoordsPlane = RailSegmentEmbedded.findTrackPoints(candidatePlane[0], candidateCoordsPlane, railGauge, trackThickness, 
				trackProximityDistanceMax, detector);
		Coord3dDouble[] rightCoordsPlane = RailSegmentEmbedded.findTrackPoints(candidatePlane[1], candidateCoordsPlane, railGauge, trackThickness, 
				trackProximityDistanceMax, detector);
		// Only the main-plane results are checked here; the offset-plane search below runs only
		// after both rails were found.
		if (leftCoordsPlane == null || rightCoordsPlane == null) {
			return null;
		}
		// convert back
		Coord3dDouble[] leftCoords = PlaneUtils.convertFromPlaneCoordinates(plane, leftCoordsPlane);
		Coord3dDouble[] rightCoords = PlaneUtils.convertFromPlaneCoordinates(plane, rightCoordsPlane);
		
		Coord3dDouble[] leftCoordsPlane1 = RailSegmentEmbedded.findTrackPoints(candidateEccentricPlane[0], candidateCoordsEccentricPlane, railGauge, trackThickness, 
				trackProximityDistanceMax, detector);
		Coord3dDouble[] rightCoordsPlane1 = RailSegmentEmbedded.findTrackPoints(candidateEccentricPlane[1], candidateCoordsEccentricPlane, railGauge, trackThickness, 
				trackProximityDistanceMax, detector);
		// convert back
		Coord3dDouble[] leftCoords1 = PlaneUtils.convertFromPlaneCoordinates(eccentricPlane, leftCoordsPlane1);
		Coord3dDouble[] rightCoords1 = PlaneUtils.convertFromPlaneCoordinates(eccentricPlane, rightCoordsPlane1);
		
		// The primary setters run before the Z test, which reads leftCoords and rightCoords; the
		// secondary arrays do not change the rail points.
		resp.setRepresentationPointsLeftTrack(leftCoords);
		resp.setRepresentationPointsRightTrack(rightCoords);
		resp.setRepresentationPoints1(leftCoords1, rightCoords1);
		
		// investigate the Z values between the tracks --> variation distance for 3D tracks
		OPoint3D leftCandidate = OPoint3D.fromCoordinate(leftCoords[0], true);
		OPoint3D rightCandidate = OPoint3D.fromCoordinate(rightCoords[0], true);
		OPoint3D[] topRailPointsExtract = new OPoint3D[] {leftCandidate, rightCandidate};
		double maxDiffZ4 = Utils.getMaxDiffEmbedded(topRailPointsExtract, coords, railGauge);
		
		if (maxDiffZ4 < detector.params._diff_z_min) {
			// maximum difference in Z is too small: not a valid 3D pair of tracks
			return null;
		}
		return resp;
	}


	/**
	 * Refines given left and right candidates in a supplied plane. All coordinates are converted
	 * to the plane with no thickness filter, fitTrack2D fits both rails, and findTrackPoints
	 * builds each rail's representation points around the fitted positions. Left and right follow
	 * the argument order. It returns null when the fit fails, the spacing changes too much, either
	 * point search fails, or the Z contrast is below _diff_z_min.
	 */
	protected static RailSegmentEmbeddedTrajectory detectRailSegment(List<Coord3dDouble> coords, 
			OLine3D trajectoryLine, int trajectoryLineIndex, OPlane3D plane, OPoint3D leftCandidate, OPoint3D rightCandidate,
			RailDetector detector) {

		double railGauge = detector.params._railTrackWidth;
		double trackThickness = detector.params._trackThickness;
		double trackProximityDistanceMax = detector.params._trackProxDist;
		double varDistTracksMax = detector.params._variation_dist_tracks_max;
		
		List<Coord3dDouble> coordsPlane = PlaneUtils.convertToPlaneCoordinates(plane, coords);
		OPoint3D leftCandidatePlane = PlaneUtils.convertToPlanePoint(plane, leftCandidate);
		OPoint3D rightCandidatePlane = PlaneUtils.convertToPlanePoint(plane, rightCandidate);
		Coord3dDouble[] leftCoordsPlane = null;
		Coord3dDouble[] rightCoordsPlane = null;
		

		
		OPoint3D[] topRailsPlanePointsFit = RailSegmentEmbedded.fitTrack2D(coordsPlane, 
				new OPoint3D[] {leftCandidatePlane, rightCandidatePlane}, true, false, detector);
		// A fit that is null or lacks either rail falls through to the null return at the end.
		if (topRailsPlanePointsFit != null && topRailsPlanePointsFit[0] != null && topRailsPlanePointsFit[1] != null) {
			
			// distFitPlane holds the candidates' spacing and distPlane the fitted spacing, both
			// measured in the plane's 2D frame.
			double distFitPlane = leftCandidatePlane.to2D().getDistance(rightCandidatePlane.to2D());
			double distPlane = topRailsPlanePointsFit[0].to2D().getDistance(topRailsPlanePointsFit[1].to2D());
			// The change in spacing is reduced by railGauge before the check; e.g. candidates 1.50
			// apart, a fit 1.62 apart and railGauge 0.07 give 0.12 - 0.07 = 0.05, rejected only if
			// _variation_dist_tracks_max is below 0.05.
			double varDistTracks = Math.abs(distPlane-distFitPlane) - railGauge;

			if (varDistTracks > varDistTracksMax) {
				
				Message.print("EmbeddedRailDetector", "Return null segment: variation in distance between tracks is more than allowed.");
				return null;
			}
			
			// The point search starts from the fitted positions, not from the original candidates.
			leftCoordsPlane = RailSegmentEmbedded.findTrackPoints(topRailsPlanePointsFit[0], coordsPlane, railGauge, trackThickness, 
					trackProximityDistanceMax, detector);
			
			rightCoordsPlane = RailSegmentEmbedded.findTrackPoints(topRailsPlanePointsFit[1], coordsPlane, railGauge, trackThickness, 
					trackProximityDistanceMax, detector);
			if (leftCoordsPlane == null || rightCoordsPlane == null) {
				return null;
			}

			OPoint3D[] topRailPoints = PlaneUtils.convertFromPlanePoints(plane, topRailsPlanePointsFit);
			Coord3dDouble[] leftCoords = PlaneUtils.convertFromPlaneCoordinates(plane, leftCoordsPlane);
			Coord3dDouble[] rightCoords = PlaneUtils.convertFromPlaneCoordinates(plane, rightCoordsPlane);
			
			// The constructor gets the fitted points, but the setters then replace them with the
			// center representation entries.
			OPoint3D trajPoint = averageProjectionOnLine(trajectoryLine, topRailPoints);
			RailSegmentEmbeddedTrajectory resp = new RailSegmentEmbeddedTrajectory(trajPoint, trajectoryLineIndex, topRailPoints[0], topRailPoints[1]);
			resp.setRepresentationPointsLeftTrack(leftCoords);
			resp.setRepresentationPointsRightTrack(rightCoords);

			// investigate the Z values between the tracks --> variation distance for 3D tracks
			double maxDiffZ = Utils.getMaxDiff(topRailPoints, coords, detector.params._railTrackWidth);
			
			// Here the contrast is computed with Utils.getMaxDiff from the fitted top rail points,
			// not from the outside representation entries used by the other detectors.
			if (maxDiffZ < detector.params._diff_z_min) {
				// maximum difference in Z is too small: not a valid 3D pair of tracks
				return null;
			}
			
			return resp;
		}
		return null;

	}
	



	/**
	 * Lowers each rail point to the minimum Z of the coordinates inside a horizontal box built
	 * with extents 0.5*trackDistance around it; X and Y are kept. The first coordinate found sets
	 * Z unconditionally, so a point at Z 10 with nearby values 12 and 11.5 ends at 11.5, not 10. A
	 * box with no coordinates keeps the original Z.
	 */
	private static OPoint3D[] snapToLowestPoints(OPoint3D[] trackPoints,
			List<Coord3dDouble> coords, double trackDistance) {

		OPoint3D leftSnapped = trackPoints[0].copy(true);
		OPoint3D rightSnapped = trackPoints[1].copy(true);
		boolean leftFound = false;
		boolean rightFound = false;
		
		
		SpatialBounds leftBounds = SpatialBounds.fromCoordinate(leftSnapped.getCoordinate(), 0.5*trackDistance, 0.5*trackDistance, 0.0);
		SpatialBounds rightBounds = SpatialBounds.fromCoordinate(rightSnapped.getCoordinate(), 0.5*trackDistance, 0.5*trackDistance, 0.0);
		
		
		for (Coord3dDouble coord : coords) {
			if (leftBounds.contains2D(coord)) {
				if (!leftFound || coord.getZ() < leftSnapped.getZ()) {
					if (!leftFound) {
						leftFound = true;
					}
					leftSnapped.setZ(coord.getZ());
				}
			}
			
			if (rightBounds.contains2D(coord)) {
				if (!rightFound || coord.getZ() < rightSnapped.getZ()) {
					if (!rightFound) {
						rightFound = true;
					}
					rightSnapped.setZ(coord.getZ());
				}
			}
		}
		
		return new OPoint3D[] {leftSnapped, rightSnapped};
	}

	/**
	 * Shifts both points together along the horizontal direction from the first to the second
	 * point, which keeps their spacing, and keeps the shift with the highest computeZDifference
	 * score. Offsets run 0, step, 2*step below stepMax, then the same negatives from -step; e.g.
	 * step 0.25 and stepMax 1.0 try 0, 0.25, 0.5, 0.75, -0.25, -0.5, -0.75. step must be positive
	 * or the loops never end.
	 */
	private static OPoint3D[] slideToBestFit(OPoint3D[] trackPoints,
			List<Coord3dDouble> coords, double trackDistance, double step, double stepMax) {

		Vector trackVector = Vector.fromOPoints2D(trackPoints[0].to2D(), trackPoints[1].to2D());
		trackVector.normalize();

		OPoint3D[] candidatePoints = trackPoints;
		// Double.MIN_VALUE is the smallest positive double, so a shift wins only with a score
		// above zero; if none does, or every score is NaN, the input points are returned. Ties
		// keep the earlier shift, so zero is preferred.
		double candidateZDiff = Double.MIN_VALUE;
		
		double delta = 0.0;
		while (delta < stepMax) {

			// Every shift starts from the original points, not from the best points found so far.
			OPoint3D[] newCandidatePoints = Utils.movePoints2D(trackPoints, Utils.multiplyBy(trackVector, delta));

			double zDiff = computeZDifference(newCandidatePoints, coords, trackDistance);
			
			if (zDiff > candidateZDiff) {
				candidatePoints = newCandidatePoints;
				candidateZDiff = zDiff;
			}

			delta += step;
		}

		delta = step;
		while (delta < stepMax) {

			OPoint3D[] newCandidatePoints = Utils.movePoints2D(trackPoints, Utils.multiplyBy(trackVector, -1.0*delta));

			double zDiff = computeZDifference(newCandidatePoints, coords, trackDistance);
			
			if (zDiff > candidateZDiff) {
				candidatePoints = newCandidatePoints;
				candidateZDiff = zDiff;
			}

			delta += step;
		}

		return candidatePoints;
	}

	/**
	 * Scores how much each point stands out in height from its surroundings. Coordinates within
	 * 0.5*trackDistance horizontally form the inner set and those between 0.5 and 1.5 times it
	 * form the ring. Each point scores the absolute difference of the two mean Z values, and the
	 * result averages both points.
	 */
	private static double computeZDifference(OPoint3D[] newCandidatePoints,
			List<Coord3dDouble> coords, double trackDistance) {
		
		int inCount0 = 0;
		double inZSum0 = 0.0;
		int outCount0 = 0;
		double outZSum0 = 0.0;
		
		int inCount1 = 0;
		double inZSum1 = 0.0;
		int outCount1 = 0;
		double outZSum1 = 0.0;

		for (Coord3dDouble coord : coords) {

			
			OPoint3D point = OPoint3D.fromCoordinate(coord, true);
			
			double distance0 = newCandidatePoints[0].getDistance2D(point);
			if (distance0 <= trackDistance*0.5) {
				inZSum0 += coord.getZ();
				inCount0++;
			} else if (distance0 <= trackDistance*1.5) {
				outZSum0 += coord.getZ();
				outCount0++;
			}
			
			double distance1 = newCandidatePoints[1].getDistance2D(point);
			if (distance1 <= trackDistance*0.5) {
				inZSum1 += coord.getZ();
				inCount1++;
			} else if (distance1 <= trackDistance*1.5) {
				outZSum1 += coord.getZ();
				outCount1++;
			}
		}
		
		// An empty inner set or ring gives 0/0 = NaN, so the result is NaN and slideToBestFit
		// never picks that shift. E.g. inner mean 10.20 and ring mean 10.05 give 0.15 on the left;
		// with 0.11 on the right the result is 0.13.
		double left = Math.abs((inZSum0/(1.0*inCount0)) - (outZSum0/(1.0*outCount0)));
		double right = Math.abs((inZSum1/(1.0*inCount1)) - (outZSum1/(1.0*outCount1)));
		
		return 0.5*(left+right);
	}

	/**
	 * Returns the line point at the mean projection parameter of the given points; e.g. parameters
	 * 3.0 and 5.0 give the point at 4.0. A null line gives null, and an empty array gives a NaN
	 * parameter.
	 */
	private static OPoint3D averageProjectionOnLine(OLine3D trajectoryLine,
			OPoint3D[] trackPoints) {

		if (trajectoryLine == null) {
			return null;
		}
		
		double sum = 0.0;
		int i = 0;
		for (OPoint3D trackPoint : trackPoints) {
			sum += trajectoryLine.getProjection(trackPoint);
			i++;
		}

		double average = sum/(1.0*i);
		return trajectoryLine.getPoint(average);

	}



	/**
	 * Rebuilds a pair with a fixed spacing along the plane's X axis. One hypothesis keeps the left
	 * point and places a partner distance to its right; the other keeps the right point and places
	 * a partner distance to its left. The pair with the higher mean calculateDiffZ2D score wins,
	 * moveTrackY adjusts each point's Y, and the pair is converted back. The new segment has no
	 * representation points.
	 */
	protected static RailSegmentEmbeddedTrajectory fitToDistance(RailSegmentEmbeddedTrajectory tracks,  
			List<Coord3dDouble> coords,
			OLine3D trajectoryLine, int trajectoryLineIndex, OPlane3D plane, double distance, RailDetector detector) {

		if (trajectoryLine == null) {
			return null;
		}
		
		double railGauge = detector.params._railTrackWidth;
		double trackContext = detector.params._railTrackContext;
		
		
		List<Coord3dDouble> coordsPlane = PlaneUtils.convertToPlaneCoordinates(plane, coords);
		OPoint3D leftCandidatePlane = PlaneUtils.convertToPlanePoint(plane, tracks.getLeftTrack());
		OPoint3D rightCandidatePlane = PlaneUtils.convertToPlanePoint(plane, tracks.getRightTrack());

		
		// Each new partner takes the Y of the point it replaces and Z 0; e.g. left (0.0, 2.0),
		// right (1.6, 2.1) and distance 1.5 give the pairs (0.0, 2.0)/(1.5, 2.1) and (0.1,
		// 2.0)/(1.6, 2.1).
		OPoint3D leftCandidatePlane1 = new OPoint3D(leftCandidatePlane.getX()+distance, rightCandidatePlane.getY(), 0.0, true);
		OPoint3D rightCandidatePlane1 = new OPoint3D(rightCandidatePlane.getX()-distance, leftCandidatePlane.getY(), 0.0, true);
		OPoint3D[] topRailsPlanePointsFit = null;
		
		double scoreFixedTracks = 0.5*(RailSegmentEmbedded.calculateDiffZ2D(coordsPlane, leftCandidatePlane, railGauge, trackContext, false)
				+ RailSegmentEmbedded.calculateDiffZ2D(coordsPlane, leftCandidatePlane1, railGauge, trackContext, false));
		double scoreFixedTracks1 = 0.5*(RailSegmentEmbedded.calculateDiffZ2D(coordsPlane, rightCandidatePlane1, railGauge, trackContext, false)
				+ RailSegmentEmbedded.calculateDiffZ2D(coordsPlane, rightCandidatePlane, railGauge, trackContext, false));
		
		// On equal scores the right-anchored pair is chosen; either way the array is ordered by
		// plane X, smaller first.
		if (scoreFixedTracks > scoreFixedTracks1) {
			topRailsPlanePointsFit = new OPoint3D[] {leftCandidatePlane, leftCandidatePlane1};
		} else {
			topRailsPlanePointsFit = new OPoint3D[] {rightCandidatePlane1, rightCandidatePlane};
		}
		
		// just for Y-shift
		topRailsPlanePointsFit[0] = RailSegmentEmbedded.moveTrackY(coordsPlane, topRailsPlanePointsFit[0], railGauge);
		topRailsPlanePointsFit[1] = RailSegmentEmbedded.moveTrackY(coordsPlane, topRailsPlanePointsFit[1], railGauge);
		
		
		try {
			topRailsPlanePointsFit = PlaneUtils.convertFromPlanePoints(plane, topRailsPlanePointsFit);
		} catch (Exception e) {
		}
		
		
		
		// The result is rejected when the array or either of its points is null.
		if (topRailsPlanePointsFit == null || topRailsPlanePointsFit[0] == null || topRailsPlanePointsFit[1] == null) {
			return null;
		}
		
		OPoint3D trajectoryPoint = averageProjectionOnLine(trajectoryLine, topRailsPlanePointsFit);
		
		RailSegmentEmbeddedTrajectory resp = new RailSegmentEmbeddedTrajectory(trajectoryPoint, trajectoryLineIndex, 
				topRailsPlanePointsFit[0], topRailsPlanePointsFit[1]);
		
		return resp;
	}


	

	/**
	 * Returns the two rail points as 3D SpatialPoint objects, left first, in a fixed-size list
	 * from Arrays.asList, so callers cannot add or remove entries. Both rail points must be set.
	 */
	protected List<SpatialPoint> getIntermediateResults() {
		SpatialPoint leftPt = SpatialPoint.create(CoordinateModel.CM_3D, leftTrack.getCoordinate());
		SpatialPoint rightPt = SpatialPoint.create(CoordinateModel.CM_3D, rightTrack.getCoordinate());
		List<SpatialPoint> resp = Arrays.asList(leftPt, rightPt);
		return resp;
	}
	
}
