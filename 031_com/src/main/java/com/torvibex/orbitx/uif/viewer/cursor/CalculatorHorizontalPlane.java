package com.torvibex.orbitx.uif.viewer.cursor;

import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.OPlane3D;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.buffer.ViewSurface;

/**
 * Places the view cursor where the pixel ray meets a horizontal plane at a fixed height.
 */
public final class CalculatorHorizontalPlane implements CursorPositionCalculator {

	private final double z;

	/** Create a calculator for the plane at a height, in the view CRS. */
	public CalculatorHorizontalPlane(double z) {
		this.z = z;
	}

	@Override
	public ViewCursorPosition calculatePosition(ViewSurface viewSurface, int x, int y, boolean snap, double screenDPI) {
		ViewProjection projection = ViewCursor.findProjection(viewSurface);
		if (projection == null) return null;
		OPoint3D point = ViewCursor.intersectHorizontalPlane(projection, x, y, z);
		if (point == null) return null;
		return ViewCursor.createCursorPosition(projection, point, OPlane3D.create(point, OPoint3D.UNIT_Z),
			ViewCursor.getSymbolSize(projection, point, screenDPI));
	}
}
