package com.torvibex.app.ext.feature_detection.cross_sections;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;

import java.util.ArrayList;
import java.util.List;

/**
 * The width of the cross sections given by an area (the road surface): a section runs across the
 * area between the area's edges on both sides of the path.
 */
public class WidthArea {

	private final SPath outline;
	private final List<OLine3D> edges = new ArrayList<OLine3D>();

	/**
	 * @param area the area
	 * @param crs the CRS of the area
	 * @param targetCRS the CRS of the sections
	 */
	public WidthArea(SpatialArea area, String crs, String targetCRS) {
		this.outline = area.transformCRS(crs, targetCRS).getPath();
		for (int p = 0; p < outline.getPartCount(); p++) {
			SPart part = outline.getPart(p);
			int n = part.getCoordinateCount();
			for (int i = 0; i < n; i++) {
				/* The edges close the ring. */
				Coordinate c0 = part.getCoordinate(i);
				Coordinate c1 = part.getCoordinate((i + 1) % n);
				if (c0.getX() != c1.getX() || c0.getY() != c1.getY()) edges.add(OLine3D.fromCoordinates(c0, c1));
			}
		}
	}

	/**
	 * @param point a point of the path
	 * @return true when the point lies inside the area (in plan)
	 */
	public boolean contains(OPoint3D point) {
		return outline.contains(point.getX(), point.getY());
	}

	/**
	 * The crossings of a perpendicular with the area's edges nearest to the path point on both
	 * sides, as {left, right}; null when a side has none.
	 */
	private Coordinate[] crossings(OLine2D perpendicular, OPoint3D point) {
		double at = perpendicular.getProjection(point.to2D());
		double left = -Double.MAX_VALUE, right = Double.MAX_VALUE;
		Coordinate leftCoordinate = null, rightCoordinate = null;
		for (OLine3D edge : edges) {
			OLine2D edge2D = new OLine2D(edge.getPoint0().to2D(), edge.getPoint1().to2D(), true);
			double u = edge2D.getIntersection(perpendicular);
			if (Double.isNaN(u) || u < 0 || u > 1) continue;
			double t = perpendicular.getProjection(edge2D.getPoint(u));
			if (t <= at && t > left) {
				left = t;
				leftCoordinate = edge.getPoint(u).getCoordinate();
			} else if (t > at && t < right) {
				right = t;
				rightCoordinate = edge.getPoint(u).getCoordinate();
			}
		}
		if (leftCoordinate == null || rightCoordinate == null) return null;
		return new Coordinate[] {leftCoordinate, rightCoordinate};
	}

	/**
	 * The outline of a section between two perpendiculars of the path, across the area.
	 * @param perpendicular0 the perpendicular at the start of the section
	 * @param perpendicular1 the perpendicular at its end
	 * @param point the point of the path at the section
	 * @param closed true to close the outline
	 * @return the outline, null when a perpendicular does not cross the area on both sides
	 */
	public SPath createPathFrom(OLine2D perpendicular0, OLine2D perpendicular1, OPoint3D point, boolean closed) {
		Coordinate[] start = crossings(perpendicular0, point);
		Coordinate[] end = crossings(perpendicular1, point);
		if (start == null || end == null) return null;
		return SPath.fromPart(SPart.fromCoordinates(new Coordinate[] {start[0], start[1], end[1], end[0]}, closed));
	}
}
