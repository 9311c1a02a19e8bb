package com.torvibex.app.ext.feature_detection.rutting;

import com.torvibex.app.ext.feature_detection.math_tools.LineUtils;
import com.torvibex.app.ext.feature_detection.math_tools.PointsUtils;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPlane3D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.PlaneFinder;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Measures the slope angle at any position of an area along the trajectory, without a grid: the
 * ground points within the windows along and across the trajectory around the position are fitted
 * with a plane, whose angle is measured as the detector asks (across, along or absolute).
 */
public class SingleTrajectoryReader {

	private final TrajectoryReader trajectoryReader;
	private final SpatialArea area;
	private final SpatialBounds bounds;
	private final RuttingDetector detector;
	/** The points of the area by square of the window size, read on first use. */
	private Map<Long, List<Coord3dDouble>> points;
	private double square;

	/**
	 * @param trajectoryReader the trajectory
	 * @param area the area measured
	 * @param areaBounds the part of the area measured, null for all of it
	 * @param detector the detector, with the point cloud and the windows
	 */
	public SingleTrajectoryReader(TrajectoryReader trajectoryReader, SpatialArea area, SpatialBounds areaBounds,
			RuttingDetector detector) {
		this.trajectoryReader = trajectoryReader;
		this.area = area;
		this.bounds = areaBounds != null ? areaBounds : area.getBoundingBox();
		this.detector = detector;
	}

	/**
	 * @param other bounds in the detector's CRS
	 * @return true when they overlap the part of the area measured
	 */
	public boolean hasOverlap(SpatialBounds other) {
		return bounds.hasOverlap2D(other) && area.hasOverlap(other);
	}

	private long key(double x, double y) {
		return (((long) Math.floor(x / square)) << 32) ^ (((long) Math.floor(y / square)) & 0xffffffffL);
	}

	private void load() {
		square = Math.max(0.01, Math.max(detector.params._winParallel, detector.params._winPerpend));
		SpatialBounds extended = bounds.copy();
		extended.extendMargin(square, false);
		points = new HashMap<Long, List<Coord3dDouble>>();
		for (Coord3dDouble c : Utils.getCoordinates(detector, extended)) {
			points.computeIfAbsent(key(c.getX(), c.getY()), k -> new ArrayList<Coord3dDouble>()).add(c);
		}
	}

	/**
	 * The angle at a position (detector's CRS).
	 * @param coordinate the position
	 * @return the angle in degrees, null outside the area, above the ground window or with too few
	 *         points around
	 */
	public Double getAngle(Coord3dDouble coordinate) {
		if (!bounds.contains2D(coordinate) || !area.getPath().contains(coordinate.getX(), coordinate.getY())) return null;
		OLine3D line = trajectoryReader.getTrajectoryOLine(coordinate);
		if (line == null) return null;
		if (points == null) load();
		/* Step: the ground window under the trajectory. */
		OPoint3D onTrajectory = line.getProjectionPoint(OPoint3D.fromCoordinate(coordinate, true));
		double zMin = onTrajectory.getZ() + detector.params._groundOffset - 0.5 * detector.params._groundThickness;
		double zMax = onTrajectory.getZ() + detector.params._groundOffset + 0.5 * detector.params._groundThickness;
		if (coordinate.getZ() > zMax) return null;
		/* Step: the points within the windows along and across the trajectory. */
		OLine2D along = LineUtils.to2D(line);
		OPoint2D center = new OPoint2D(coordinate.getX(), coordinate.getY(), true);
		OLine2D across = along.getPerpendicular(center);
		double a0 = along.getProjection(center), c0 = across.getProjection(center);
		double da = LineUtils.convertToLineDistance(line, 0.5 * detector.params._winParallel);
		double dc = LineUtils.convertToLineDistance(across, 0.5 * detector.params._winPerpend);
		List<Coord3dDouble> window = new ArrayList<Coord3dDouble>();
		for (int i = -1; i <= 1; i++) {
			for (int j = -1; j <= 1; j++) {
				List<Coord3dDouble> list = points.get(key(coordinate.getX() + i * square, coordinate.getY() + j * square));
				if (list == null) continue;
				for (Coord3dDouble c : list) {
					if (c.getZ() < zMin || c.getZ() > zMax) continue;
					OPoint2D p = new OPoint2D(c.getX(), c.getY(), true);
					if (Math.abs(along.getProjection(p) - a0) > da || Math.abs(across.getProjection(p) - c0) > dc) continue;
					window.add(c);
				}
			}
		}
		if (window.size() < Math.max(3, detector.params._minNumPtsContext)) return null;
		/* Step: the plane and its angle. */
		OPlane3D plane = PlaneFinder.getPlane(PointsUtils.toOPoints3D(window));
		if (plane == null || plane.getNormal() == null) return null;
		OPoint3D normal = plane.getNormal();
		int type = detector.params._angleOfInterest;
		if (type == RuttingClassifier.ABSOLUTE_ANGLE) return TrajectoryReader.getAbsoluteAngle(coordinate, normal);
		if (type == RuttingClassifier.FORWARD_ANGLE) return TrajectoryReader.getForwardAngle(coordinate, normal, line);
		return TrajectoryReader.getRuttingAngle(coordinate, normal, line);
	}
}
