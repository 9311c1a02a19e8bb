package com.torvibex.orbitx.uif.viewer.action;

import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;

/**
 * Zooms, pans and centers the views of a desktop on bounds: the 3D or GL viewer when the
 * desktop shows one, else the 2D map.
 */
public final class ZoomBoundsAction {

	private ZoomBoundsAction() {
	}

	/** Zoom the active view of a desktop so that bounds fill it. */
	public static void zoomToBounds(UIFDesktop desktop, CRSSpatialBounds bounds) {
		if ((desktop == null) || (bounds == null)) return;
		ViewerComponent viewer = getActiveViewer(desktop);
		if (viewer != null) doTopWithBounds(viewer, bounds);
		else doTopWithBoundsMap2D(desktop.getViewportComponent2D(), bounds);
	}

	/** Move the active view of a desktop to the center of bounds, keeping the scale. */
	public static void panToBounds(UIFDesktop desktop, CRSSpatialBounds bounds) {
		if ((desktop == null) || (bounds == null)) return;
		ViewerComponent viewer = getActiveViewer(desktop);
		centerToBounds(desktop, (viewer == null) ? desktop.getViewportComponent2D() : null, viewer, bounds);
	}

	/**
	 * Move a view to the center of bounds, keeping the scale (2D) or the height and angles (3D).
	 * @param desktop The desktop (may be null)
	 * @param viewport The 2D map to center, or null
	 * @param viewerComponent The 3D viewer to center, or null
	 * @param bounds The bounds
	 */
	public static void centerToBounds(UIFDesktop desktop, I_ViewportComponent viewport, ViewerComponent viewerComponent, CRSSpatialBounds bounds) {
		if (bounds == null) return;
		if (viewerComponent != null) {
			MapViewer viewer = viewerComponent.getMapViewer();
			CRSSpatialBounds b = toCRS(bounds, viewer.getViewCRS());
			if (b == null) return;
			// The camera moves by the offset between the view center on the ground and the bounds center.
			viewer.getViewCursor().refresh();
			OPoint3D center = viewer.getViewCursor().getCenterPositionPoint();
			OPoint3D position = viewer.getViewPosition();
			double dx = b.getBounds().getCenterX() - ((center != null) ? center.getX() : position.getX());
			double dy = b.getBounds().getCenterY() - ((center != null) ? center.getY() : position.getY());
			viewer.setViewPosition(viewer.getViewCRS(), position.move(dx, dy, 0.0), true);
		}
		if (viewport != null) {
			ViewDefinition view = viewport.getViewport().getViewDefinition().copy();
			CRSSpatialBounds b = toCRS(bounds, view.getCRS());
			if (b == null) return;
			view.setPointSystemArea(b.getBounds().getCenterX(), b.getBounds().getCenterY(), view.getScale(), view.getOrientation());
			viewport.getViewport().setViewDefinition(view);
			viewport.render(true);
		}
	}

	/** Show bounds from the top in a 3D viewer. */
	public static void doTopWithBounds(ViewerComponent viewerComponent, CRSSpatialBounds bounds) {
		if ((viewerComponent == null) || (bounds == null)) return;
		ArrayList<CRSSpatialBounds> list = new ArrayList<CRSSpatialBounds>();
		list.add(bounds);
		NavigationActions.doTop(viewerComponent.getMapViewer(), list);
	}

	/** Zoom a 2D map so that bounds fill it. */
	public static void doTopWithBoundsMap2D(I_ViewportComponent viewport, CRSSpatialBounds bounds) {
		if ((viewport == null) || (bounds == null)) return;
		ViewDefinition view = viewport.getViewport().getViewDefinition().copy();
		CRSSpatialBounds b = toCRS(bounds, view.getCRS());
		if (b == null) return;
		SpatialBounds area = b.getBounds().copy();
		// A margin of 5 % of the larger side keeps the bounds off the edges.
		area.extendMargin(0.05 * Math.max(area.getSizeX(), area.getSizeY()), false);
		view.setBoundsSystemArea(area);
		viewport.getViewport().setViewDefinition(view);
		viewport.render(true);
	}

	/** Return the 3D or GL viewer a desktop shows, or null when it shows the 2D map. */
	private static ViewerComponent getActiveViewer(UIFDesktop desktop) {
		if (desktop.isViewGL()) return desktop.getViewerComponentGL();
		if (desktop.isView3D()) return desktop.getViewerComponent3D();
		return null;
	}

	/** Return bounds in a CRS (unchanged without a CRS), or null if they cannot be used. */
	private static CRSSpatialBounds toCRS(CRSSpatialBounds bounds, String crs) {
		if ((bounds.getBounds() == null) || !bounds.getBounds().isValid()) {
			Message.print("ZoomBoundsAction", "No valid bounds to show");
			return null;
		}
		if ((crs == null) || (bounds.getCRS() == null) || crs.equals(bounds.getCRS())) return bounds;
		try {
			return bounds.transformTo(crs);
		}
		catch (Exception e) {
			Message.printError("ZoomBoundsAction", e, "Error while transforming bounds to " + crs);
			return null;
		}
	}
}
