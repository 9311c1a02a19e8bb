/*
 * Mirrors the mouse position over an oblique photo viewer into a shared move position and onto the
 * 2D map. On each move over a viewer that shows the current photo, the pixel becomes a 3D ray
 * through the viewer's display projection, and the ray is cut at the focus height. The hit point
 * is then stored in the project manager in project coordinates and sent to the map in camera
 * coordinates, followed by a repaint. Leaving the viewer clears both markers.
 */
package com.torvibex.app.ext.oblique.gesture;

import com.torvibex.app.ext.oblique.client.manager.ObliqueViewInterface;
import com.torvibex.app.ext.oblique.client.manager.ObliqueViewer;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mouse.MouseMove;

import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

public final class GestureShowMovePosition extends MouseMove {
	
	public static final String NAME = "ShowMovePosition";
	
	private ObliqueViewInterface viewInterface;
	private ObliqueViewer obliqueViewer;

	public GestureShowMovePosition(ObliqueViewInterface viewInterface, ObliqueViewer obliqueViewer) {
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

	public final void mouseEntered(MouseEvent event) {
		// nothing
	}

	public final void mouseExited(MouseEvent event) {
		// hide the move position when the mouse leaves the viewer
		viewInterface.getObliqueProjectManager().setMovePosition(null, null);
		viewInterface.getMoveMapcanvasOverlay().setMovePosition(null);
		viewInterface.repaint(false, true);
	}

	public final void mouseMoved(MouseEvent event) {

		try {
			// Viewers that do not show the current photo leave the stored position as it is.
			if (!viewInterface.isCurrentPhotoImage(obliqueViewer)) {
				return;
			}

			Viewer viewer = obliqueViewer.getSpatialViewer();
			ViewProjection view = viewer.getViewComponent()
					.getDisplayViewProjection();
			OLine3D line = OLine3D.create();

			// pixelToWorld fills the freshly created line in place; it is the ray under the cursor
			// in the camera CRS.
			view.pixelToWorld(event.getX(), event.getY(), line);

			String camerCrs = view.getCRS();

			// The focus height is asked for in the camera CRS, the same CRS the ray is in.
			double focusZ = viewInterface.getFocusManager().getZ(camerCrs, line);

			// A result of zero or less ends the handler early, so the marker keeps its previous
			// position.
			double dist = line.getPointAtZ(focusZ);
			if (dist <= 0)
				return;
			OPoint3D point = line.getPoint(dist);
			ViewDefinition viewdesc = viewer.getViewComponent()
					.getViewDefinition();
			String dataCrs = viewInterface.getProjectCRS();

			// Only x and y are converted into the project CRS; the stored point takes focusZ as
			// its height.
			Point2D.Double result = ObliqueViewInterface.viewToDataSet(viewdesc,
					new Point2D.Double(point.getX(), point.getY()), dataCrs);
			OPoint3D positionOnObliquePhoto = new OPoint3D(result.getX(),
					result.getY(), focusZ, false);
			viewInterface.getObliqueProjectManager().setMovePosition(positionOnObliquePhoto, obliqueViewer);
			Coord3dDouble lonlatCoordinates = new Coord3dDouble(point.getX(),
					point.getY(), point.getZ());
			// show the position also on the map-2d view
			I_ViewportComponent viewportComponent = viewInterface.getDesktop()
					.getViewportComponent();
			viewInterface.showMovePositionOnMap(viewportComponent, camerCrs,
					lonlatCoordinates);
			viewInterface.repaint(false, true);
		} catch (Exception e) {
			// Any exception is logged here, so it never leaves the mouse handler.
			Message.printError("GestureShowMovePosition", e, "Error during moved");
		}

	}

}
