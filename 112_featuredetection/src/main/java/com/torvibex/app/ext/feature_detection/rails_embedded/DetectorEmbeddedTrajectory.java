package com.torvibex.app.ext.feature_detection.rails_embedded;

import com.torvibex.app.ext.feature_detection.math_tools.LineUtils;
import com.torvibex.app.ext.feature_detection.math_tools.PlaneUtils;
import com.torvibex.app.ext.feature_detection.math_tools.Vector;
import com.torvibex.app.ext.feature_detection.rails.Trajectory;
import com.torvibex.app.ext.feature_detection.rails.Utils;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPlane3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Class used by the EmbeddedRailDetector to execute the detection when
 * trajectory is known.
 * 
 */

public class DetectorEmbeddedTrajectory {

	/**
	 * Detector.
	 */
	private RailDetector detector;

	/**
	 * Trajectory.
	 */
	private Trajectory trajectory;

	/**
	 * Detected rail (trajectory)
	 */
	private RailEmbedded rail;

	/**
	 * Constructor.
	 */
	public DetectorEmbeddedTrajectory(RailDetector detector) {
		this.detector = detector;
	}

	/**
	 * Detection of rail tracks using trajectory.
	 * 
	 * @param directionPoints
	 *            Detection direction points.
	 */
	protected void detect(Coord3dDouble[] directionPoints) {

		// Parameters of detection.
		double marginWindowsZ = detector.params._marginWindowsZ;
		double length = detector.params._trajectoryStep;
		double marginWindows = detector.params._marginWindows;
		double planeThickness = detector.params._planeThickness;
		int missedSegmentsMax = detector.params._missedSegmentsMax;
		double distDoublePulse = detector.params._railTrackWidth;
		double deltaDist = detector.params._variation_dist_tracks_max;
		String detectionRef = detector.params._selectionTrackPoint;
		double matchMaxDist = detector.params._distPrintPoints;
		double smoothMargin = detector.params._smoothMargin;

		// *************************************************************************
		// O - Pre treatment.
		// *************************************************************************

		// Get trajectory.
		try {
			// If getTrajectory throws, the field keeps its value from an earlier call, which is
			// null on first use, so the null test below also covers the failure case.
			this.trajectory = Trajectory.getTrajectory(detector);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Exit if no trajectory detected.
		if (trajectory == null) {
			Message.print("EmbeddedRailDetector",
					"No trajectory received.");
			return;
		} else
			Message.print("EmbeddedRailDetector",
					"Starting detection of rail track using trajectory.");

		// Get starting (left) and current (right) point.
		trajectory.setDetectionDirection(directionPoints);

		// Extract points from cloud points (with trajectory) (in first plane).
		// -------------------------------------------------
		SPath segmentBounds = trajectory.getBoundsSegment(directionPoints);
		// Segment 0 is searched in the window built from the direction points themselves, not from
		// a trajectory step.
		List<Coord3dDouble> cloud = getCoordinatesSeg(directionPoints,
				segmentBounds, marginWindowsZ);

		// Detect rail segment 0.
		// ----------------------
		int ltl = trajectory.getTrajectoryLine(null,
				OPoint3D.fromCoordinate(directionPoints[0], true));
		OLine3D line = trajectory.getTrajectoryLine(ltl);
		RailSegmentEmbeddedTrajectory seg = RailSegmentEmbeddedTrajectory
				.detectRailSegment0(cloud, directionPoints, line, ltl, detector);

		// Exit if no segment detected.
		if (seg == null) {
			createGenericSegment(directionPoints);
			return;
		}
		// The track spacing of segment 0 is the reference for every later segment; a poor first
		// segment skews all the distance checks below.
		double refDistRails = seg.getDistRails();
		rail = new RailEmbedded(seg);

		// **********************************
		// Extends detection in one direction
		// **********************************
		OPoint3D rightOrig = OPoint3D.create();
		OPoint3D leftOrig = OPoint3D.create();
		OLine3D ltOrig = OLine3D.create();
		// nulls and doubles count consecutive misses and share one budget, missedSegmentsMax; nbIt
		// counts every pass, including missed ones.
		int nulls = 0;
		int doubles = 0;
		int nbIt = 0;
		// The loop ends only through a break: stop or cancel, a null trajectory line, or the miss
		// budget running out.
		while (true) {
			nbIt += 1;

			// Control stop and cancel request, and number of segments.
			if (nbIt % 10 == 0)
				if (detector.monitorStopOrCancel())
					break;
			if (nbIt % 50 == 0)
				Message.print("EmbeddedRailDetector",
						"Number of segments of detected track: "
								+ rail.getSegmentCount());

			// *****
			Utils.print(true, "*** w " + nbIt);

			//移动投影轴
			// -----------
			// Get previous left and right end.
			// Trajectory point and trajectoryLine.
			OPoint3D pt = seg.getTrajectoryPoint();
			int index = seg.getTrajectoryLineIndex();
			// The line comes from the index stored in the last accepted segment, so it does not
			// move while segments are missed.
			line = trajectory.getTrajectoryLine(index);
			if (line == null) {
				Message.print("EmbeddedRailDetector",
						"Detection stopped, trajectory line is null.");
				break;
			}

			// Get perpendicular plane.
			OPlane3D plane = Trajectory.getPerpendicularPlane(line, pt);

			// Get previous left and right extremities (previous plane).
			OPoint3D left = seg.getLeftTrack();
			OPoint3D right = seg.getRightTrack();

			// Get left and right vectors (in plane).
			OPoint3D ptInPlane = PlaneUtils.convertToPlanePoint(plane, pt);
			Vector ltLeft = Vector.fromOPoints3D(ptInPlane,
					PlaneUtils.convertToPlanePoint(plane, left));
			Vector ltRight = Vector.fromOPoints3D(ptInPlane,
					PlaneUtils.convertToPlanePoint(plane, right));

			// Get new point on line.
			double l1 = line.getProjection(pt);
			// seg only advances on success, so after n consecutive misses the probe jumps (n + 1)
			// steps past the last good segment. Example: a step worth 0.1 of the line and 2 misses
			// give l2 = 0.3.
			double l2 = (nulls + 1) * LineUtils.convertToLineDistance(line,
					length);
			OPoint3D np = line.getPoint(l1 + l2);
			OPlane3D nextPlane;

			// If l1 + l2 is still within the line, same trajectory line,
			// otherwise get next one.
			if (l1 + l2 > 1) {
				// A parameter above 1 lies past the end of the current line; the next line is
				// looked up from np, and np is then projected onto it.
				index = trajectory.getTrajectoryLine(index, np);
				line = trajectory.getTrajectoryLine(index);
				if (line == null) {
					Message.print("EmbeddedRailDetector",
							"Detection stopped, trajectory is null.");
					break;
				}

				// Get next plane.
				nextPlane = Trajectory.getPerpendicularPlane(line, np);
				// Update np.
				np = line.getProjectionPoint(np);
			} else
				nextPlane = Trajectory.getPerpendicularPlane(line, np);

			// Get left and right point (same position in next plane).
			OPoint3D onPl = PlaneUtils.convertToPlanePoint(nextPlane, np);
			// The left and right offsets from the trajectory point are kept unchanged in the next
			// plane, so the predicted tracks follow the trajectory's turns.
			OPoint3D movedLeft = Utils.movePoint(onPl, ltLeft);
			OPoint3D movedRight = Utils.movePoint(onPl, ltRight);
			left = PlaneUtils.convertFromPlanePoint(nextPlane, movedLeft);
			right = PlaneUtils.convertFromPlanePoint(nextPlane, movedRight);

			// Update leftOrig and rightOrig
			left.copyTo(leftOrig);
			right.copyTo(rightOrig);

			// Get rail component.
			// -------------------
			// Get segment bounds.
			segmentBounds = Trajectory.getBoundsSegment(
					LineUtils.to2D(line), left, right, marginWindows,
					planeThickness);

			// Get coordinates from cloud points intersecting the segment.
			Coord3dDouble[] ep = new Coord3dDouble[] { left.getCoordinate(),
					right.getCoordinate() };
			// The z window is centred on the predicted track points, so it follows height changes
			// along the trajectory.
			cloud = getCoordinatesSeg(ep, segmentBounds, marginWindowsZ);

			// Detect segment.
			RailSegmentEmbeddedTrajectory nseg = RailSegmentEmbeddedTrajectory
					.detectRailSegment(cloud, line, index, nextPlane, leftOrig,
							rightOrig, detector);

			// Control distance between tracks (is not already null).
			if (nseg != null) {
				double d = nseg.getDistRails();
				// A segment counts as a double when |ref - d| > deltaDist + 1.5 * railTrackWidth.
				// Example: width 0.1 and variation 0.05 give a limit of 0.2.
				if ((Math.abs(refDistRails - d) - 0.5 * distDoublePulse) > deltaDist
						+ distDoublePulse) {
					Message.print("EmbeddedRailDetector",
							"Segment "
									+ nbIt
									+ ": Distance between tracks different from target distance. "
									+ "Target distance between tracks: "
									+ refDistRails
									+ "; distance between tracks: " + d
									+ "; \tmaximum variation: "
									+ detector.params._variation_dist_tracks_max
									+ ".");
					// doubles is reset only by a segment within tolerance; a fitted segment keeps
					// it raised.
					doubles += 1;

					// Exit if sum of doubles and nulls exceed the maximum
					// number.
					if (doubles + nulls > missedSegmentsMax) {
						Message.print(
								"EmbeddedRailDetector",
								"Segment "
										+ nbIt
										+ ": Detection stopped: "
										+ "maximum number of consecutive null segments reached.");
						// Drops the segments accepted while the spacing was out of tolerance.
						rail.removeLast(doubles);
						break;
					} else {
						Message.print(
								"EmbeddedRailDetector",
								"Segment "
										+ nbIt
										+ ": Find new segment using target distance between rail tracks.");
						// If fitting fails, nseg becomes null and the same pass also counts as a
						// null, so one pass can use two units of the budget.
						nseg = RailSegmentEmbeddedTrajectory
								.fitToDistance(nseg, cloud, line, index,
										nextPlane, refDistRails, detector);
					}
				} else {
					doubles = 0;
				}
			}

			// Update seg and result.
			if (nseg != null) {
				seg = nseg;
				nulls = 0;
				// Fitted segments are added too, which is why removeLast(doubles) can take them
				// back out.
				rail.add(nseg);

				// Null segment detected.
			} else {
				nulls += 1;
				if (nulls + doubles > missedSegmentsMax) {
					Message.print(
							"EmbeddedRailDetector",
							"Segment "
									+ nbIt
									+ ": Detection stopped: "
									+ "maximum number of consecutive null segments reached.");
					// Only segments counted in doubles are removed; misses added nothing to the
					// rail.
					rail.removeLast(doubles);
					break;
				} else {
					Message.print("EmbeddedRailDetector", "Segment " + nbIt
							+ ": Null segment found.");
				}
			}
		}

		// Exit if cancel detection requested.
		if (detector.monitorCancel())
			return;

		// Post-treatment: finalize detected rail.
		// --------------
		rail.finalizeRail(detectionRef, matchMaxDist, smoothMargin);

		// Adjust rail to snapped center point.
		if (detector.params._snappedRail) {
			Coordinate snappedCoord = null;
			if (detector.params._snappedCenterCoordinate == null)
				Message.print("EmbeddedRailDetector",
						"No coordinate received to snap center line.");
			else
				Message.print("EmbeddedRailDetector",
						"Coordinate received to snap center line.");

			// Transform center point to working CRS.
			try {
				// With no snap coordinate this throws and the catch leaves snappedCoord null,
				// which is then passed on to the snap.
				snappedCoord = detector.params._snappedCenterCoordinate
						.transformTo(detector.DETECTOR_CRS).getCoordinate();
			} catch (Exception e) {
			}

			rail.snapToStartCoordinates(directionPoints, snappedCoord);
		}

		// Add to list.
		detector.addRail(rail);
	}

	/**
	 * Extend detection in one direction.
	 * 
	 * @param directionPoints
	 *            Detection direction points.
	 */
	protected void extendDetection(Coord3dDouble[] directionPoints) {

		// Parameters of detection.
		double marginWindowsZ = detector.params._marginWindowsZ;
		double length = detector.params._trajectoryStep;
		double marginWindows = detector.params._marginWindows;
		double planeThickness = detector.params._planeThickness;
		int missedSegmentsMax = detector.params._missedSegmentsMax;
		double distDoublePulse = detector.params._railTrackWidth;
		double deltaDist = detector.params._variation_dist_tracks_max;

		// *************************************************************************
		// O - Pre treatment.
		// *************************************************************************

		// Get trajectory.
		try {
			this.trajectory = Trajectory.getTrajectory(detector);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Exit if no trajectory detected.
		if (trajectory == null) {
			Message.print("EmbeddedRailDetector",
					"No trajectory received.");
			return;
		} else
			Message.print("EmbeddedRailDetector",
					"Starting detection of rail track using trajectory.");

		// Get starting (left) and current (right) point.
		trajectory.setDetectionDirection(directionPoints);

		// Extract points from cloud points (with trajectory).
		// (in first plane)
		// ----------------------------------------------------
		SPath segmentBounds = trajectory.getBoundsSegment(directionPoints);
		List<Coord3dDouble> cloud = getCoordinatesSeg(directionPoints,
				segmentBounds, marginWindowsZ);

		// Detect rail segment 0.
		// ----------------------
		int ltl = trajectory.getTrajectoryLine(null,
				OPoint3D.fromCoordinate(directionPoints[0], true));
		OLine3D line = trajectory.getTrajectoryLine(ltl);
		RailSegmentEmbeddedTrajectory seg = RailSegmentEmbeddedTrajectory
				.detectRailSegment0(cloud, directionPoints, line, ltl, detector);

		// Exit if no segment detected.
		if (seg == null) {
			createGenericSegment(directionPoints);
			return;
		}
		double refDistRails = seg.getDistRails();

		// **********************************
		// Extends detection in one direction
		// **********************************
		OPoint3D rightOrig = OPoint3D.create();
		OPoint3D leftOrig = OPoint3D.create();
		OLine3D ltOrig = OLine3D.create();
		int nulls = 0;
		int doubles = 0;
		int nbIt = 0;
		while (true) {
			nbIt += 1;

			// Stop detection if cancel or stop requested.
			if (nbIt % 10 == 0)
				if (detector.monitorStopOrCancel()) {
					break;
				}
			if (nbIt % 50 == 0)
				Message.print("EmbeddedRailDetector",
						"Number of segments of detected track: "
								+ rail.getSegmentCount());

			// Move projection axis.
			// --------------------
			// Get previous left and right end.
			// Trajectory point and trajectoryLine.
			OPoint3D pt = seg.getTrajectoryPoint();
			// Unlike detect, the line index is searched again from the last accepted trajectory
			// point on every pass.
			ltl = trajectory.getTrajectoryLine(ltl, pt);
			line = trajectory.getTrajectoryLine(ltl);

			// Get perpendicular plane.
			OPlane3D plane = Trajectory.getPerpendicularPlane(line, pt);

			// Get previous left and right extremities (previous plane).
			OPoint3D left = seg.getLeftTrack();
			OPoint3D right = seg.getRightTrack();

			// Get left and right vectors (in plane).
			OPoint3D ptInPlane = PlaneUtils.convertToPlanePoint(plane, pt);
			Vector ltLeft = Vector.fromOPoints3D(ptInPlane,
					PlaneUtils.convertToPlanePoint(plane, left));
			Vector ltRight = Vector.fromOPoints3D(ptInPlane,
					PlaneUtils.convertToPlanePoint(plane, right));

			// Get new point on line.
			double l1 = line.getProjection(pt);
			// (nulls + 1) steps past the last accepted segment, as in detect.
			double l2 = (nulls + 1) * LineUtils.convertToLineDistance(line,
					length);
			OPoint3D np = line.getPoint(l1 + l2);
			OPlane3D nextPlane;

			// If l1 + l2 is still within the line, same trajectory line,
			// otherwise get next one.
			if (l1 + l2 > 1) {
				ltl = trajectory.getTrajectoryLine(ltl, np);
				line = trajectory.getTrajectoryLine(ltl);
				if (line == null) {
					Message.print("EmbeddedRailDetector",
							"Detection stopped, trajectory is null.");
					break;
				}

				// Get next plane.
				nextPlane = Trajectory.getPerpendicularPlane(line, np);

				// Update np.
				np = line.getProjectionPoint(np);
			} else
				nextPlane = Trajectory.getPerpendicularPlane(line, np);

			// Get left and right point (same position in next plane).
			OPoint3D onPl = PlaneUtils.convertToPlanePoint(nextPlane, np);
			OPoint3D movedLeft = Utils.movePoint(onPl, ltLeft);
			OPoint3D movedRight = Utils.movePoint(onPl, ltRight);
			left = PlaneUtils.convertFromPlanePoint(nextPlane, movedLeft);
			right = PlaneUtils.convertFromPlanePoint(nextPlane, movedRight);

			// Update leftOrig and rightOrig.
			left.copyTo(leftOrig);
			right.copyTo(rightOrig);

			// Get rail component.
			// -------------------
			// Get segment bounds.
			segmentBounds = Trajectory.getBoundsSegment(
					LineUtils.to2D(line), left, right, marginWindows,
					planeThickness);

			// Get coordinates from cloud points intersecting the segment.
			Coord3dDouble[] ep = new Coord3dDouble[] { left.getCoordinate(),
					right.getCoordinate() };
			cloud = getCoordinatesSeg(ep, segmentBounds, marginWindowsZ);

			// Detect segment.
			RailSegmentEmbeddedTrajectory nseg = RailSegmentEmbeddedTrajectory
					.detectRailSegment(cloud, line, ltl, nextPlane, leftOrig,
							rightOrig, detector);

			// Control distance between tracks (is not already null).
			if (nseg != null) {
				double d = nseg.getDistRails();
				// Same spacing limit as detect: |ref - d| > deltaDist + 1.5 * railTrackWidth.
				if ((Math.abs(refDistRails - d) - 0.5 * distDoublePulse) > deltaDist
						+ distDoublePulse) {
					Message.print("EmbeddedRailDetector",
							"Segment "
									+ nbIt
									+ ": Distance between tracks different from target distance. "
									+ "Target distance between tracks: "
									+ refDistRails
									+ "; distance between tracks: " + d
									+ "; \tmaximum variation: "
									+ detector.params._variation_dist_tracks_max
									+ ".");
					doubles += 1;

					// Exit if sum of doubles and nulls exceed the maximum
					// number.
					if (doubles + nulls > missedSegmentsMax) {
						Message.print(
								"EmbeddedRailDetector",
								"Segment "
										+ nbIt
										+ ": Detection stopped: "
										+ "maximum number of consecutive null segments reached.");
						// Removes the segments accepted while the spacing was out of tolerance.
						rail.removeLast(doubles);
						break;
					} else {
						Message.print(
								"EmbeddedRailDetector",
								"Segment "
										+ nbIt
										+ ": Find new segment using target distance between rail tracks.");
						nseg = RailSegmentEmbeddedTrajectory
								.fitToDistance(nseg, cloud, line, ltl,
										nextPlane, refDistRails, detector);
					}
				} else {
					doubles = 0;
				}
			}

			// Update seg and result.
			if (nseg != null) {
				seg = nseg;
				nulls = 0;
				rail.add(nseg);

				// Null segment detected.
			} else {
				nulls += 1;
				if (nulls + doubles > missedSegmentsMax) {
					Message.print(
							"EmbeddedRailDetector",
							"Segment "
									+ nbIt
									+ ": Detection stopped: "
									+ "maximum number of consecutive null segments reached.");
					// Only segments counted in doubles are removed; misses added nothing to the
					// rail.
					rail.removeLast(doubles);

					break;
				} else {
					Message.print("EmbeddedRailDetector", "Segment " + nbIt
							+ ": Null segment found.");
				}
			}
		}

		// Exit if cancel detection requested.
		if (detector.monitorCancel())
			return;

		// Post-treatment: finalize detected rail.
		// --------------
		rail.finalizeRail(detector.params._selectionTrackPoint,
				detector.params._distPrintPoints,
				detector.params._smoothMargin);

		// Adjust rail to snapped center point.
		if (detector.params._snappedRail) {
			Coordinate snappedCoord = null;
			// Transform center point to working CRS.
			try {
				// A null snap coordinate throws here, and snappedCoord stays null.
				snappedCoord = detector.params._snappedCenterCoordinate
						.transformTo(detector.DETECTOR_CRS).getCoordinate();
			} catch (Exception e) {
			}
			rail.snapToStartCoordinates(directionPoints, snappedCoord);
		}
	}

	/**
	 * Get cloud points coordinates (3D) included in segment bounds.
	 * 
	 * @param directionPoints
	 *            Detection direction points.
	 * @param segmentBounds
	 *            Segment bounds.
	 * @param marginWindowsZ
	 *            Margin in z.
	 * @return Cloud coordinates inside the bounds and the z range.
	 */
	protected List<Coord3dDouble> getCoordinatesSeg(
			Coord3dDouble[] directionPoints, SPath segmentBounds,
			double marginWindowsZ) {

		// Get cloud points included in segment.
		SpatialBounds segBds = SpatialBounds.fromRectangle(segmentBounds
				.getBounds2D());
		// The query uses the bounding rectangle of the path; the exact path test and the z filter
		// are applied below.
		List<Coord3dDouble> cloudPoints = Utils.getPointCloudCoordinates(
				detector, segBds);

		// Extract coordinates
		List<Coord3dDouble> cloudCoords = new ArrayList<Coord3dDouble>();
		// The z window is centred on the mean height of the given points. Example: mean 12.0 and
		// margin 0.5 keep 11.5 to 12.5, both ends included.
		double z = Utils.getAverageZ(directionPoints);
		double minz = z - marginWindowsZ;
		double maxz = z + marginWindowsZ;
		for (Coord3dDouble c : cloudPoints)
			if (segmentBounds.contains(c.getX(), c.getY())) {
				if (c.getZ() < minz || c.getZ() > maxz)
					continue;
				cloudCoords.add(c);
			}

		return cloudCoords;
	}

	/**
	 * Get detected rail (trajectory).
	 * 
	 * @return Detected rail (trajectory).
	 */
	protected RailEmbedded getRail() {
		return rail;
	}

	/**
	 * In case of no segment detection, the representative points are set to the
	 * direction points and the rail segment is created anyway.
	 */
	protected void createGenericSegment(Coord3dDouble[] directionPoints) {

		// Construct direction line.
		OLine3D line = OLine3D.fromCoordinates(directionPoints[0],
				directionPoints[1]);
		line = LineUtils.getParallel(line,
				OPoint3D.fromCoordinate(directionPoints[2], true));

		OPoint3D Left0 = OPoint3D.fromCoordinate(directionPoints[0], true);
		OPoint3D Right0 = OPoint3D.fromCoordinate(directionPoints[1], true);

		// Set full representation points.
		OPoint3D Left0Proj = line.getProjectionPoint(Left0);
		OPoint3D Right0Proj = line.getProjectionPoint(Right0);
		// No trajectory line is attached; the index -1 marks none.
		RailSegmentEmbeddedTrajectory seg = new RailSegmentEmbeddedTrajectory(
				null, -1, Left0, Left0Proj);
		Coord3dDouble L = Left0.getCoordinate();
		Coord3dDouble Lp = Left0Proj.getCoordinate();
		// All three representation points are one repeated coordinate, since there is no measured
		// profile.
		seg.setRepresentationPointsLeftTrack(new Coord3dDouble[] { L, L, L });
		seg.setRepresentationPointsRightTrack(new Coord3dDouble[] { Lp, Lp, Lp });
		L = Right0.getCoordinate();
		Lp = Right0Proj.getCoordinate();
		seg.setRepresentationPoints1(new Coord3dDouble[] { L, L, L },
				new Coord3dDouble[] { Lp, Lp, Lp });

		// Add segment.
		rail = new RailEmbedded(seg);
	}

}
