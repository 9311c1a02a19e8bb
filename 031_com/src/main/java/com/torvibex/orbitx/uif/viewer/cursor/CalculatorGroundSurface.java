package com.torvibex.orbitx.uif.viewer.cursor;

import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.OPlane3D;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.buffer.ViewSurface;
import com.torvibex.orbitx.uif.viewer.MapViewer;

/**
 * Places the view cursor on the ground surface of a viewer: the horizontal plane at the
 * viewer's ground height, read at each call so that it follows changes of the height.
 */
public final class CalculatorGroundSurface implements CursorPositionCalculator {

	private final MapViewer viewer;

	/** Create a calculator for the ground of a viewer. */
	public CalculatorGroundSurface(MapViewer viewer) {
		this.viewer = viewer;
	}

	@Override
	public ViewCursorPosition calculatePosition(ViewSurface viewSurface, int x, int y, boolean snap, double screenDPI) {
		// Without a ground height the viewer has no ground surface.
		Double groundHeight = viewer.getGroundHeight();
		if (groundHeight == null) return null;
		ViewProjection projection = ViewCursor.findProjection(viewSurface);
		if (projection == null) return null;
		OPoint3D point = ViewCursor.intersectHorizontalPlane(projection, x, y, groundHeight.doubleValue());
		if (point == null) return null;
		return ViewCursor.createCursorPosition(projection, point, OPlane3D.create(point, OPoint3D.UNIT_Z),
			ViewCursor.getSymbolSize(projection, point, screenDPI));
	}
}
