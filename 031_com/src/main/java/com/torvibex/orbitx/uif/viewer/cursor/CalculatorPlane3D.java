package com.torvibex.orbitx.uif.viewer.cursor;

import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPlane3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.buffer.ViewSurface;

/**
 * Places the view cursor where the pixel ray meets a plane.
 */
public final class CalculatorPlane3D implements CursorPositionCalculator {

	private final OPlane3D plane;

	/** Create a calculator for a plane, in the view CRS. */
	public CalculatorPlane3D(OPlane3D plane) {
		this.plane = plane;
	}

	/** Return the plane. */
	public OPlane3D getPlane() {
		return plane;
	}

	@Override
	public ViewCursorPosition calculatePosition(ViewSurface viewSurface, int x, int y, boolean snap, double screenDPI) {
		ViewProjection projection = ViewCursor.findProjection(viewSurface);
		if (projection == null) return null;
		OLine3D ray = ViewCursor.createRay(projection, x, y);
		double t = plane.getLineIntersectionParameter(ray);
		// The plane must be met in front of the viewer.
		if (Double.isNaN(t) || t <= 0.0) return null;
		OPoint3D point = ray.getPoint(t);
		return ViewCursor.createCursorPosition(projection, point, plane, ViewCursor.getSymbolSize(projection, point, screenDPI));
	}
}
