package com.torvibex.app.ext.feature_detection.cross_sections;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;

import java.util.ArrayList;
import java.util.List;

/**
 * The width of the cross sections given by two lines (the left and right edges): a section runs
 * between the crossings of its two bounding perpendiculars with both lines.
 */
public class WidthLines {

	/** The segments of the two lines, in the detector's CRS. */
	private final List<List<OLine3D>> edges = new ArrayList<List<OLine3D>>();

	/**
	 * @param lines the two edge lines
	 * @param crs the CRS of the lines
	 * @param targetCRS the CRS of the sections
	 */
	public WidthLines(SpatialLine[] lines, String crs, String targetCRS) {
		for (SpatialLine line : lines) {
			SPath path = line.transformCRS(crs, targetCRS).getPath();
			List<OLine3D> segments = new ArrayList<OLine3D>();
			for (int p = 0; p < path.getPartCount(); p++) {
				SPart part = path.getPart(p);
				for (int i = 0; i + 1 < part.getCoordinateCount(); i++) {
					segments.add(OLine3D.fromCoordinates(part.getCoordinate(i), part.getCoordinate(i + 1)));
				}
			}
			edges.add(segments);
		}
	}

	/**
	 * The crossing of an infinite line with an edge nearest to the line's first point, with its
	 * height interpolated on the edge; null when they do not cross.
	 */
	protected static Coordinate cross(OLine2D perpendicular, List<OLine3D> edge) {
		Coordinate best = null;
		double bestDistance = Double.MAX_VALUE;
		for (OLine3D segment : edge) {
			OLine2D segment2D = new OLine2D(segment.getPoint0().to2D(), segment.getPoint1().to2D(), true);
			double u = segment2D.getIntersection(perpendicular);
			if (Double.isNaN(u) || u < 0 || u > 1) continue;
			OPoint2D p = segment2D.getPoint(u);
			double distance = p.getDistance(perpendicular.getPoint0());
			if (distance < bestDistance) {
				bestDistance = distance;
				best = segment.getPoint(u).getCoordinate();
			}
		}
		return best;
	}

	/**
	 * The outline of a section between two perpendiculars of the path.
	 * @param perpendicular0 the perpendicular at the start of the section
	 * @param perpendicular1 the perpendicular at its end
	 * @param closed true to close the outline
	 * @return the outline, null when a perpendicular misses a line
	 */
	public SPath createPathFrom(OLine2D perpendicular0, OLine2D perpendicular1, boolean closed) {
		Coordinate a0 = cross(perpendicular0, edges.get(0));
		Coordinate b0 = cross(perpendicular0, edges.get(1));
		Coordinate b1 = cross(perpendicular1, edges.get(1));
		Coordinate a1 = cross(perpendicular1, edges.get(0));
		if (a0 == null || b0 == null || b1 == null || a1 == null) return null;
		return SPath.fromPart(SPart.fromCoordinates(new Coordinate[] {a0, b0, b1, a1}, closed));
	}
}
