/*
 * Wheel zoom applied to every visible oblique viewer at once. With equal scale forced, all viewers
 * get the ratio times the pixel size of this gesture's own viewer; otherwise each viewer scales
 * its own pixel size. In both branches each centre offset is rescaled to keep its world position,
 * and a viewer with no offset gets a zero offset.
 */
package com.torvibex.app.ext.oblique.gesture;

import com.torvibex.app.ext.oblique.client.manager.ObliqueViewInterface;
import com.torvibex.app.ext.oblique.client.manager.ObliqueViewer;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.tool.mouse.MouseWheelRoll;

import java.awt.Point;
import java.awt.event.MouseWheelEvent;

public final class GestureZoomAllViewers extends MouseWheelRoll {

	public static final String NAME = "ZoomAllViewers";

	private ObliqueViewInterface viewInterface;
	private ObliqueViewer obliqueViewer;

	public GestureZoomAllViewers(ObliqueViewInterface viewInterface,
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
		// Ctrl, Shift or a zero rotation leaves all viewers as they are.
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

		boolean forceZoomEquality = viewInterface.getControlCenter()
				.isForceEqualScale();

		if (forceZoomEquality) {
			// take the pixel size of this gesture's viewer for all viewers
			double pixelSize = 0;
			// This first pass only reads the pixel size of this gesture's viewer; if that viewer
			// is not among the visible ones the size stays 0.
			ObliqueViewer[] viewers = viewInterface.getVisibleObliqueViewers();
			for (ObliqueViewer viewer : viewers) {
				if (viewer == obliqueViewer) {
					Viewer viewport = viewer.getSpatialViewer();
					pixelSize = viewport.getFixedProjectionRasterPixelSize();
				}
			}
			viewers = viewInterface.getVisibleObliqueViewers();
			for (ObliqueViewer viewer : viewers) {
				Viewer viewport = viewer.getSpatialViewer();
				// Every viewer gets the same new size, e.g. own-viewer size 3 and ratio 2 give 6
				// in all viewers.
				double pixelSize2 = zoomRatio * pixelSize;
				Point pmc = new Point();
				Point fixedProjectionRasterPixelCenterOffset = viewport.getFixedProjectionRasterPixelCenterOffset();
				if( fixedProjectionRasterPixelCenterOffset!= null){
					// The offset is converted with the viewer's own pixel size, so its centre point stays.
					// For example, own size 2, shared size 2, ratio 0.5 and offset 40 px gives 40*2/1 = 80 px.
					double xcenter = fixedProjectionRasterPixelCenterOffset.x* viewport.getFixedProjectionRasterPixelSize();
					double ycenter = fixedProjectionRasterPixelCenterOffset.y* viewport.getFixedProjectionRasterPixelSize();
					pmc.x =(int) (xcenter/pixelSize2);
					pmc.y =(int) (ycenter/pixelSize2);
				}
				viewport.setFixedProjection(pixelSize2, pmc);
				viewport.getViewComponent().render(true);
			}

		} else {
			ObliqueViewer[] viewers = viewInterface.getVisibleObliqueViewers();
			for (ObliqueViewer viewer : viewers) {
				Viewer viewport = viewer.getSpatialViewer();
				// Each viewer keeps its own scale here, so viewers at sizes 1 and 4 with ratio 2
				// move to 2 and 8.
				double initPixelSize = viewport.getFixedProjectionRasterPixelSize();
				double pixelSize = zoomRatio * initPixelSize;
				// Without an offset the viewer is set to a (0, 0) offset rather than keeping a
				// previous centre.
				Point pmc =  new Point();
				Point fixedProjectionRasterPixelCenterOffset = viewport.getFixedProjectionRasterPixelCenterOffset( );
				if( fixedProjectionRasterPixelCenterOffset!=null){
					double xcenter = fixedProjectionRasterPixelCenterOffset.x*initPixelSize;
					double ycenter = fixedProjectionRasterPixelCenterOffset.y*initPixelSize;
					pmc.x = (int)(xcenter/pixelSize);
					pmc.y = (int)(ycenter/pixelSize);
				}
				viewport.setFixedProjection(pixelSize,pmc);
				// Each viewer re-renders right after its own projection changes.
				viewport.getViewComponent().render(true);
			}
		}

	}

}
