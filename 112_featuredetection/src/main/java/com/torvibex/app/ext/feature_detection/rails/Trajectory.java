package com.torvibex.app.ext.feature_detection.rails;

import com.torvibex.app.ext.feature_detection.detection.FileUtils;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPlane3D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The trajectory that guides a rail detection: the segments of the trajectory lines in the
 * detector's CRS, oriented in the direction of the detection, with the search windows built
 * around them.
 */
public class Trajectory {

	private final List<OLine3D> lines;
	/** The margin of the first search window around the start points. */
	private final double margin;
	/** The length of the first search window along the trajectory. */
	private final double length;

	private Trajectory(List<OLine3D> lines, double margin, double length) {
		this.lines = lines;
		this.margin = margin;
		this.length = length;
	}

	/**
	 * The trajectory of the parameters of a rail detector.
	 * @param detector the detector
	 * @return the trajectory, null when the file holds no line
	 */
	public static Trajectory getTrajectory(RailDetector detector) throws Exception {
		return read(detector.params, detector.DETECTOR_CRS);
	}

	/**
	 * The trajectory of the parameters of an embedded rail detector.
	 * @param detector the detector
	 * @return the trajectory, null when the file holds no line
	 */
	public static Trajectory getTrajectory(com.torvibex.app.ext.feature_detection.rails_embedded.RailDetector detector)
			throws Exception {
		return read(detector.params, detector.DETECTOR_CRS);
	}

	private static Trajectory read(Params params, String crs) throws Exception {
		String path = params._trajectoryPath;
		List<SpatialLine> spatialLines = FileUtils.getLines(RailDetector.MODULE, path);
		String fileCRS = DataSetCRS.getResourceCRS(path);
		List<OLine3D> lines = new ArrayList<OLine3D>();
		for (SpatialLine spatialLine : spatialLines) {
			SPath linePath = spatialLine.transformCRS(fileCRS, crs).getPath();
			for (int p = 0; p < linePath.getPartCount(); p++) {
				SPart part = linePath.getPart(p);
				for (int i = 0; i + 1 < part.getCoordinateCount(); i++) {
					OLine3D line = OLine3D.fromCoordinates(part.getCoordinate(i), part.getCoordinate(i + 1));
					if (line.getLength() > 0) lines.add(line);
				}
			}
		}
		if (lines.isEmpty()) {
			Message.print(RailDetector.MODULE, "The trajectory holds no line: " + path);
			return null;
		}
		return new Trajectory(lines, params._marginWindows, params._segmentLength);
	}

	/**
	 * Orients the trajectory in the direction of the detection: from the first two start points
	 * (across the track) towards the third when there is one.
	 * @param startPoints the start points
	 */
	public void setDetectionDirection(Coord3dDouble[] startPoints) {
		if (startPoints == null || startPoints.length < 3) return;
		OPoint3D from = OPoint3D.fromCoordinate(startPoints[0], true);
		from._add(OPoint3D.fromCoordinate(startPoints[1], true));
		from._scale(0.5);
		OLine3D line = lines.get(getTrajectoryLine(null, from));
		OPoint3D towards = OPoint3D.fromCoordinate(startPoints[2], true);
		if (line.getProjection(towards) < line.getProjection(from)) {
			/* Step: reverse the order and the direction of the lines. */
			Collections.reverse(lines);
			for (int i = 0; i < lines.size(); i++) lines.set(i, lines.get(i).swapDirection());
		}
	}

	/**
	 * The first search window: a rectangle along the trajectory around the start points.
	 * @param startPoints the start points
	 * @return the window, null when there are no start points
	 */
	public SPath getBoundsSegment(Coord3dDouble[] startPoints) {
		if (startPoints == null || startPoints.length == 0) return null;
		OPoint3D first = OPoint3D.fromCoordinate(startPoints[0], true);
		OLine3D line = lines.get(getTrajectoryLine(null, first));
		OLine2D axis = new OLine2D(line.getPoint0().to2D(), line.getPoint1().to2D(), true);
		double minAlong = Double.MAX_VALUE, maxAlong = -Double.MAX_VALUE, minAcross = Double.MAX_VALUE, maxAcross = -Double.MAX_VALUE;
		for (Coord3dDouble c : startPoints) {
			double[] p = local(axis, c.getX(), c.getY());
			minAlong = Math.min(minAlong, p[0]); maxAlong = Math.max(maxAlong, p[0]);
			minAcross = Math.min(minAcross, p[1]); maxAcross = Math.max(maxAcross, p[1]);
		}
		return rectangle(axis, minAlong - margin, Math.max(maxAlong, minAlong + length) + margin, minAcross - margin,
				maxAcross + margin);
	}

	/**
	 * A search window along a trajectory line around the left and right tracks.
	 * @param line the trajectory line in plan
	 * @param left the left track point
	 * @param right the right track point
	 * @param windowSize the margin across the track
	 * @param windowsThickness the length of the window along the track
	 * @return the window
	 */
	public static SPath getBoundsSegment(OLine2D line, OPoint3D left, OPoint3D right, double windowSize, double windowsThickness) {
		double[] l = local(line, left.getX(), left.getY());
		double[] r = local(line, right.getX(), right.getY());
		double along = 0.5 * (l[0] + r[0]);
		return rectangle(line, along - 0.5 * windowsThickness, along + 0.5 * windowsThickness,
				Math.min(l[1], r[1]) - windowSize, Math.max(l[1], r[1]) + windowSize);
	}

	/** The position along (metres from point 0) and across (metres to the left) a line. */
	private static double[] local(OLine2D line, double x, double y) {
		OPoint2D d = line.getDirection();
		double dx = x - line.getPoint0().getX(), dy = y - line.getPoint0().getY();
		return new double[] {dx * d.getX() + dy * d.getY(), -dx * d.getY() + dy * d.getX()};
	}

	/** The rectangle between positions along and across a line. */
	private static SPath rectangle(OLine2D line, double along0, double along1, double across0, double across1) {
		OPoint2D d = line.getDirection();
		double x0 = line.getPoint0().getX(), y0 = line.getPoint0().getY();
		double[][] corners = {{along0, across0}, {along1, across0}, {along1, across1}, {along0, across1}};
		Coordinate[] coordinates = new Coordinate[4];
		for (int i = 0; i < 4; i++) {
			double a = corners[i][0], c = corners[i][1];
			coordinates[i] = new Coord3dDouble(x0 + a * d.getX() - c * d.getY(), y0 + a * d.getY() + c * d.getX(), 0.0);
		}
		return SPath.fromPart(SPart.fromCoordinates(coordinates, true));
	}

	/**
	 * The index of the trajectory line a point lies along: from the given index on, the first line
	 * the point projects inside; else the nearest line.
	 * @param index the line to start from, null for all lines
	 * @param point the point
	 * @return the index of the line
	 */
	public int getTrajectoryLine(Integer index, OPoint3D point) {
		int start = index == null ? 0 : Math.max(0, index);
		OPoint3D flat = new OPoint3D(point.getX(), point.getY(), 0.0, true);
		for (int i = start; index != null && i < lines.size(); i++) {
			double t = flatLine(lines.get(i)).getProjection(flat);
			if (t >= 0 && t <= 1) return i;
		}
		int best = start;
		double bestDistance = Double.MAX_VALUE;
		for (int i = start; i < lines.size(); i++) {
			double distance = flatLine(lines.get(i)).getDistance(flat);
			if (distance < bestDistance) {
				bestDistance = distance;
				best = i;
			}
		}
		return Math.min(best, lines.size() - 1);
	}

	private static OLine3D flatLine(OLine3D line) {
		return OLine3D.fromCoordinates(new Coord3dDouble(line.getPoint0().getX(), line.getPoint0().getY(), 0.0),
				new Coord3dDouble(line.getPoint1().getX(), line.getPoint1().getY(), 0.0));
	}

	/**
	 * @param index the index of a line
	 * @return the line, null past the ends
	 */
	public OLine3D getTrajectoryLine(int index) {
		return index < 0 || index >= lines.size() ? null : lines.get(index);
	}

	/**
	 * The vertical plane through a point across a trajectory line.
	 * @param line the trajectory line
	 * @param point the point
	 * @return the plane, its normal along the line in plan
	 */
	public static OPlane3D getPerpendicularPlane(OLine3D line, OPoint3D point) {
		OPoint3D direction = line.getDirection().copy(true);
		direction.setZ(0.0);
		return OPlane3D.create(point, direction);
	}
}
