/*
 * Wheel zoom for a single oblique viewer: each notch scales that viewer's fixed raster pixel size
 * by the ratio from the view interface and rescales the centre offset so the same world point
 * stays centred.
 */
package com.torvibex.app.ext.oblique.gesture;

import com.torvibex.app.ext.oblique.client.manager.ObliqueViewInterface;
import com.torvibex.app.ext.oblique.client.manager.ObliqueViewer;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.tool.mouse.MouseWheelRoll;

import java.awt.Point;
import java.awt.event.MouseWheelEvent;

public final class GestureZoom extends MouseWheelRoll {

	public static final String NAME = "Zoom";

	private ObliqueViewInterface viewInterface;
	private ObliqueViewer obliqueViewer;

	public GestureZoom(ObliqueViewInterface viewInterface,
			ObliqueViewer obliqueViewer) {
		this.viewInterface = viewInterface;
		this.obliqueViewer = obliqueViewer;
	}

	@Override
	public final String getName() {
		return NAME;
	}

	public final boolean isActive() {
		return true;
	}

	public final void mouseWheelMoved(MouseWheelEvent event) {
		// Wheel events with Ctrl or Shift held, or with no rotation, are ignored.
		if (event.isControlDown()) {
			return;
		}
		if (event.isShiftDown()) {
			return;
		}
		int rotation = event.getWheelRotation();
		if (rotation == 0) {
			return;
		}

		double zoomRatio = viewInterface.getZoom(rotation);

		ObliqueViewer[] viewers = viewInterface.getObliqueViewers();
		for (ObliqueViewer viewer : viewers) {
			// Only the viewer this gesture was built for is changed; the others are passed over.
			if (viewer == obliqueViewer) {
				Viewer viewport = viewer.getSpatialViewer();
				double initPixelSize = viewport.getFixedProjectionRasterPixelSize();
				double pixelSize = zoomRatio * initPixelSize;
				Point pmc = viewport.getFixedProjectionRasterPixelCenterOffset( );
				if (pmc == null) pmc = new Point();
				// The offset goes to world units with the old size and back with the new one,
				// truncated by the int cast: old size 2, ratio 0.5, offset (40, -10) gives world
				// (80, -20) and new offset (80, -20).
				double xcenter = pmc.x*initPixelSize;
				double ycenter = pmc.y*initPixelSize;
				pmc = new Point();
				pmc.x = (int)(xcenter/pixelSize);
				pmc.y = (int)(ycenter/pixelSize);
				viewport.setFixedProjection(pixelSize,pmc);
				viewport.getViewComponent().render(true);
			}
		}

	}

}
