package com.torvibex.app.ext.feature_detection.cross_sections;

import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;

import java.util.ArrayList;
import java.util.List;

/**
 * Walks along 3D paths at a fixed interval, starting at an offset from the start of each path, and
 * gives each position as a segment of the path with the parameter (0 to 1) of the position on it.
 * Distances are measured in plan.
 */
public class Path3DManager {

	/** A position on a path: the segment it lies on and its parameter on the segment. */
	public static final class PathPosition {
		private final OLine3D line;
		private final double linePosition;

		PathPosition(OLine3D line, double linePosition) {
			this.line = line;
			this.linePosition = linePosition;
		}

		/** @return the segment of the path */
		public OLine3D getLine() {
			return line;
		}

		/** @return the parameter of the position on the segment, from 0 to 1 */
		public double getLinePosition() {
			return linePosition;
		}
	}

	/** The segments of each path. */
	private final List<List<OLine3D>> paths = new ArrayList<List<OLine3D>>();
	private final double offset;
	private final double interval;

	/** The path, its segment and the distance walked on that segment. */
	private int pathIndex = 0;
	private int segmentIndex = 0;
	private double distanceOnSegment;

	/**
	 * @param lines the paths
	 * @param offset the distance of the first position from the start of each path
	 * @param interval the distance between positions; not positive for one position a path
	 */
	public Path3DManager(SpatialLine[] lines, double offset, double interval) {
		this.offset = Math.max(0.0, offset);
		this.interval = interval;
		for (SpatialLine line : lines) {
			SPath path = line.getPath();
			for (int p = 0; p < path.getPartCount(); p++) {
				SPart part = path.getPart(p);
				List<OLine3D> segments = new ArrayList<OLine3D>();
				for (int i = 0; i + 1 < part.getCoordinateCount(); i++) {
					OLine3D segment = OLine3D.fromCoordinates(part.getCoordinate(i), part.getCoordinate(i + 1));
					if (length2D(segment) > 0) segments.add(segment);
				}
				if (!segments.isEmpty()) paths.add(segments);
			}
		}
		this.distanceOnSegment = this.offset;
	}

	private static double length2D(OLine3D line) {
		double dx = line.getPoint1().getX() - line.getPoint0().getX();
		double dy = line.getPoint1().getY() - line.getPoint0().getY();
		return Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * @return the next position, null when all paths are walked
	 */
	public PathPosition getNextPosition() {
		while (pathIndex < paths.size()) {
			List<OLine3D> segments = paths.get(pathIndex);
			/* Step: move to the segment holding the distance. */
			while (segmentIndex < segments.size() && distanceOnSegment > length2D(segments.get(segmentIndex))) {
				distanceOnSegment -= length2D(segments.get(segmentIndex));
				segmentIndex++;
			}
			if (segmentIndex < segments.size()) {
				OLine3D segment = segments.get(segmentIndex);
				PathPosition position = new PathPosition(segment, distanceOnSegment / length2D(segment));
				if (interval > 0) {
					distanceOnSegment += interval;
				} else {
					segmentIndex = segments.size();
				}
				return position;
			}
			/* Step: the next path. */
			pathIndex++;
			segmentIndex = 0;
			distanceOnSegment = offset;
		}
		return null;
	}
}
