package com.torvibex.app.ext.feature_detection.template3D;

import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A reference template placed in the point cloud: turned by an angle around the vertical and
 * moved to a position. Its match IN is the share of the template (sampled along its lines) that
 * has a point within the tolerance; its match OUT is the share of the points around it that lie
 * within the tolerance of the template.
 */
public class Projection {

	private final String templateID;
	/** The template lines in the template's own frame. */
	private final OLine3D[] localLines;
	private double angle;
	private Coord3dDouble position;
	private OLine3D[] lines;
	private double matchIN;
	private double matchOUT;
	private double orientation;

	/**
	 * @param templateID the id of the template
	 * @param localLines the lines of the template in its own frame
	 * @param position the position of the template's origin
	 * @param angle the turn around the vertical, in radians
	 */
	protected Projection(String templateID, OLine3D[] localLines, Coord3dDouble position, double angle) {
		this.templateID = templateID;
		this.localLines = localLines;
		place(position, angle);
	}

	private void place(Coord3dDouble position, double angle) {
		this.position = position;
		this.angle = angle;
		double cos = Math.cos(angle), sin = Math.sin(angle);
		lines = new OLine3D[localLines.length];
		for (int i = 0; i < localLines.length; i++) {
			lines[i] = OLine3D.fromCoordinates(transform(localLines[i].getPoint0(), cos, sin), transform(localLines[i].getPoint1(), cos, sin));
		}
	}

	private Coord3dDouble transform(OPoint3D p, double cos, double sin) {
		return new Coord3dDouble(position.getX() + p.getX() * cos - p.getY() * sin, position.getY() + p.getX() * sin + p.getY() * cos,
				position.getZ() + p.getZ());
	}

	/** A hash of points by cube of the tolerance. */
	protected static final class PointIndex {
		private final Map<Long, List<Coord3dDouble>> cells = new HashMap<Long, List<Coord3dDouble>>();
		private final double size;

		protected PointIndex(List<Coord3dDouble> points, double size) {
			this.size = size;
			for (Coord3dDouble c : points) {
				cells.computeIfAbsent(key(c.getX(), c.getY(), c.getZ()), k -> new ArrayList<Coord3dDouble>()).add(c);
			}
		}

		private long key(double x, double y, double z) {
			long ix = (long) Math.floor(x / size), iy = (long) Math.floor(y / size), iz = (long) Math.floor(z / size);
			return (ix * 73856093L) ^ (iy * 19349663L) ^ (iz * 83492791L);
		}

		/** True when a point lies within the size of the position. */
		protected boolean hasPointNear(double x, double y, double z) {
			for (int i = -1; i <= 1; i++)
				for (int j = -1; j <= 1; j++)
					for (int k = -1; k <= 1; k++) {
						List<Coord3dDouble> list = cells.get(key(x + i * size, y + j * size, z + k * size));
						if (list == null) continue;
						for (Coord3dDouble c : list) {
							double dx = c.getX() - x, dy = c.getY() - y, dz = c.getZ() - z;
							if (dx * dx + dy * dy + dz * dz <= size * size) return true;
						}
					}
			return false;
		}
	}

	/** True when a position lies within the tolerance of a template line. */
	protected boolean isNear(Coord3dDouble c, double tolerance) {
		OPoint3D p = OPoint3D.fromCoordinate(c, true);
		for (OLine3D line : lines) {
			double t = Math.max(0.0, Math.min(1.0, line.getProjection(p)));
			if (line.getPoint(t).getDistance(p) <= tolerance) return true;
		}
		return false;
	}

	/**
	 * Computes the matches against the points.
	 * @param points the points around the template
	 * @param index the index of the points
	 * @param tolerance the fit distance
	 */
	protected void evaluate(List<Coord3dDouble> points, PointIndex index, double tolerance) {
		int samples = 0, met = 0;
		double step = Math.max(tolerance, 0.01);
		for (OLine3D line : lines) {
			int n = Math.max(1, (int) Math.ceil(line.getLength() / step));
			for (int i = 0; i <= n; i++) {
				OPoint3D p = line.getPoint(i / (double) n);
				samples++;
				if (index.hasPointNear(p.getX(), p.getY(), p.getZ())) met++;
			}
		}
		matchIN = samples == 0 ? 0.0 : met / (double) samples;
		int near = 0;
		for (Coord3dDouble c : points) {
			if (isNear(c, tolerance)) near++;
		}
		matchOUT = points.isEmpty() ? 0.0 : near / (double) points.size();
	}

	/**
	 * Moves the projection by steps of the tolerance, as long as the match IN grows.
	 * @param points the points around the start point
	 * @param start the start point
	 * @param detector the detector, with the tolerance
	 */
	protected void reposition(List<Coord3dDouble> points, Coord3dDouble start, TemplateDetector detector) {
		double tolerance = detector.params._tolerance;
		PointIndex index = new PointIndex(points, tolerance);
		evaluate(points, index, tolerance);
		for (int iteration = 0; iteration < 20 && !detector.monitorStopOrCancel(); iteration++) {
			Coord3dDouble bestPosition = position;
			double best = matchIN;
			Coord3dDouble from = position;
			for (int i = -1; i <= 1; i++)
				for (int j = -1; j <= 1; j++)
					for (int k = -1; k <= 1; k++) {
						if (i == 0 && j == 0 && k == 0) continue;
						place(new Coord3dDouble(from.getX() + i * tolerance, from.getY() + j * tolerance, from.getZ() + k * tolerance), angle);
						evaluate(points, index, tolerance);
						if (matchIN > best) {
							best = matchIN;
							bestPosition = position;
						}
					}
			place(bestPosition, angle);
			evaluate(points, index, tolerance);
			if (bestPosition == from) break;
		}
	}

	/**
	 * The orientation of the projection: the template's direction turned like the template, in
	 * degrees clockwise from north.
	 * @param direction the direction of the template in its own frame, null for none
	 */
	protected void calculateOrientation(OLine3D direction) {
		if (direction == null) {
			orientation = Math.toDegrees(angle);
		} else {
			OPoint3D d = direction.getDirection();
			double dx = d.getX() * Math.cos(angle) - d.getY() * Math.sin(angle);
			double dy = d.getX() * Math.sin(angle) + d.getY() * Math.cos(angle);
			orientation = Math.toDegrees(Math.atan2(dx, dy));
		}
		orientation = ((orientation % 360.0) + 360.0) % 360.0;
	}

	/** @return the template id */
	protected String getTemplateID() {
		return templateID;
	}

	/** @return the share of the template met by points */
	protected double getMatchIN() {
		return matchIN;
	}

	/** @return the share of the points around that fit the template */
	protected double getMatchOUT() {
		return matchOUT;
	}

	/** @return the orientation in degrees from north */
	protected double getOrientation() {
		return orientation;
	}

	/** @return the position of the template's origin */
	protected Coord3dDouble getPosition() {
		return position;
	}

	/** @return the placed lines */
	protected OLine3D[] getLines() {
		return lines;
	}
}
