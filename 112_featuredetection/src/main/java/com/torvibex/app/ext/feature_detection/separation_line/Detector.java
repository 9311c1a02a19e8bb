package com.torvibex.app.ext.feature_detection.separation_line;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds and follows a separation line in the ground points. Across the line the ground jumps in
 * height: the points on each side of a line through a position are compared by their mean
 * height, and the line lies in the direction where the jump is largest. From the start the line
 * is followed step by step from its ends, turning by at most 30 degrees a step, until the jump
 * falls below the smallest jump, the points end or the line reaches its longest length.
 */
public class Detector {

	/** The jump across a line: {jump (left minus right), mean height of the upper side}, null with too few points. */
	private static double[] jump(List<Coord3dDouble> points, double px, double py, double dx, double dy, double halfLength,
			double band) {
		List<Double> left = new ArrayList<Double>(), right = new ArrayList<Double>();
		for (Coord3dDouble c : points) {
			double rx = c.getX() - px, ry = c.getY() - py;
			double along = rx * dx + ry * dy, across = -rx * dy + ry * dx;
			if (Math.abs(along) > halfLength || Math.abs(across) > band) continue;
			if (across > 0) left.add(c.getZ());
			else if (across < 0) right.add(c.getZ());
		}
		if (left.size() < 3 || right.size() < 3) return null;
		double l = mean(left), r = mean(right);
		return new double[] {l - r, Math.max(l, r)};
	}

	private static double mean(List<Double> values) {
		double sum = 0;
		for (double v : values) sum += v;
		return sum / values.size();
	}

	private static List<Coord3dDouble> coordinates(List<SpatialPoint> points) {
		List<Coord3dDouble> list = new ArrayList<Coord3dDouble>();
		for (SpatialPoint p : points) {
			Coordinate c = p.getPath().getCoordinate(0);
			list.add(new Coord3dDouble(c.getX(), c.getY(), c.getZ()));
		}
		return list;
	}

	/**
	 * The separation line at the start points: with two points the line between them, with one the
	 * direction of the largest jump through it.
	 * @param points the ground points around the start
	 * @param startingPoints one or two start points (detector's CRS)
	 * @param detector the detector, with the parameters
	 * @return the line, null when no jump reaches the smallest jump
	 */
	protected static SeparationLine startDetectionOfBreakline(List<SpatialPoint> points, Coord3dDouble[] startingPoints,
			SeparationLineDetector detector) {
		List<Coord3dDouble> ground = coordinates(points);
		double band = 0.25 * detector.params._segmentSize;
		double minJump = detector.params._heightJumpMin;
		Coord3dDouble start = startingPoints[0];
		if (startingPoints.length >= 2) {
			/* Step: the line between the two points. */
			Coord3dDouble end = startingPoints[1];
			double length = Math.hypot(end.getX() - start.getX(), end.getY() - start.getY());
			if (length == 0) return null;
			double dx = (end.getX() - start.getX()) / length, dy = (end.getY() - start.getY()) / length;
			Coord3dDouble center = Utils.getCenter(new Coord3dDouble[] {start, end});
			double[] j = jump(ground, center.getX(), center.getY(), dx, dy, 0.5 * length, band);
			if (j == null || Math.abs(j[0]) < minJump) {
				Message.print(SeparationLineDetector.MODULE, "No height jump between the start points.");
				return null;
			}
			SeparationLine line = new SeparationLine(new Coord3dDouble(start.getX(), start.getY(), j[1]), dx, dy, Math.abs(j[0]));
			line.addVertex(true, new Coord3dDouble(end.getX(), end.getY(), j[1]), dx, dy, Math.abs(j[0]));
			line.setFixedEnd0(line.getVertices().get(0));
			return line;
		}
		/* Step: the direction of the largest jump through the point. */
		double[] best = null;
		double bestAngle = 0;
		for (int degrees = 0; degrees < 180; degrees += 5) {
			double a = Math.toRadians(degrees);
			double[] j = jump(ground, start.getX(), start.getY(), Math.cos(a), Math.sin(a), band, band);
			if (j != null && (best == null || Math.abs(j[0]) > Math.abs(best[0]))) {
				best = j;
				bestAngle = a;
			}
		}
		if (best == null || Math.abs(best[0]) < minJump) {
			Message.print(SeparationLineDetector.MODULE, "No height jump at the start point.");
			return null;
		}
		return new SeparationLine(new Coord3dDouble(start.getX(), start.getY(), best[1]), Math.cos(bestAngle), Math.sin(bestAngle),
				Math.abs(best[0]));
	}

	/**
	 * Follows the line from its ends (from end 1 only when end 0 is fixed).
	 * @param line the line
	 * @param end0Fixed true to keep end 0
	 * @param detector the detector, with the point cloud and parameters
	 */
	protected static void extendBreakLine(SeparationLine line, boolean end0Fixed, SeparationLineDetector detector) {
		extend(line, true, detector);
		if (!end0Fixed) extend(line, false, detector);
	}

	private static void extend(SeparationLine line, boolean end1, SeparationLineDetector detector) {
		Params params = detector.params;
		double step = params._stepSize;
		double band = 0.25 * params._segmentSize;
		List<Coord3dDouble> vertices = line.getVertices();
		double dx, dy;
		if (end1) {
			double[] d = line.getDirection();
			dx = d[0];
			dy = d[1];
		} else if (vertices.size() >= 2) {
			Coord3dDouble v0 = vertices.get(0), v1 = vertices.get(1);
			double length = Math.hypot(v0.getX() - v1.getX(), v0.getY() - v1.getY());
			dx = (v0.getX() - v1.getX()) / length;
			dy = (v0.getY() - v1.getY()) / length;
		} else {
			double[] d = line.getDirection();
			dx = -d[0];
			dy = -d[1];
		}
		while (line.getLength() < params._maxLength && !detector.monitorStopOrCancel()) {
			Coord3dDouble last = end1 ? vertices.get(vertices.size() - 1) : vertices.get(0);
			double nx = last.getX() + step * dx, ny = last.getY() + step * dy;
			List<SpatialPoint> points = Utils.getPointcloudPoints(detector, new Coord3dDouble(nx, ny, last.getZ()), params._segmentSize);
			if (points == null || points.isEmpty()) {
				Message.print(SeparationLineDetector.MODULE, "The line ends where the points end, " + nx + " " + ny);
				return;
			}
			List<Coord3dDouble> ground = coordinates(points);
			/* Step: the best turn and shift across at the next position. */
			double[] best = null;
			double bestX = 0, bestY = 0, bestDx = 0, bestDy = 0;
			for (int degrees = -30; degrees <= 30; degrees += 5) {
				double a = Math.toRadians(degrees);
				double tx = dx * Math.cos(a) - dy * Math.sin(a), ty = dx * Math.sin(a) + dy * Math.cos(a);
				for (double shift = -0.5 * step; shift <= 0.5 * step + 1e-9; shift += 0.05) {
					double px = last.getX() + step * tx - shift * ty, py = last.getY() + step * ty + shift * tx;
					double[] j = jump(ground, px, py, tx, ty, 0.5 * step, band);
					if (j != null && (best == null || Math.abs(j[0]) > Math.abs(best[0]))) {
						best = j;
						bestX = px;
						bestY = py;
						bestDx = tx;
						bestDy = ty;
					}
				}
			}
			if (best == null || Math.abs(best[0]) < params._heightJumpMin) {
				Message.print(SeparationLineDetector.MODULE, "The line ends where the height jump ends, " + nx + " " + ny);
				return;
			}
			line.addVertex(end1, new Coord3dDouble(bestX, bestY, best[1]), bestDx, bestDy, Math.abs(best[0]));
			dx = bestDx;
			dy = bestDy;
		}
	}
}
