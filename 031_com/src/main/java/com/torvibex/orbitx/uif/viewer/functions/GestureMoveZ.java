/*
 * Moves the map viewer's position in height, and optionally sideways, by mouse drag; it accepts a
 * press only in free-moving navigation. mousePressed records the press pixel, the projection and
 * whether the height-only button is held, and builds a vertical drag plane facing the horizontal
 * view direction. mouseDragged intersects rays from the press pixel and the current pixel with
 * that plane and shifts the press-time origin by the difference. mouseReleased ends fast
 * rendering, notifies listeners and renders in full.
 */
package com.torvibex.orbitx.uif.viewer.functions;

import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPlane3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewport.ViewportFunction;
import com.torvibex.tool.mouse.MouseDrag;

import java.awt.event.MouseEvent;

/**
 * Gesture for navigation Z.
 * 
 */
final class GestureMoveZ extends MouseDrag {
	/** Viewer. */
	private MapViewer viewer;

	/** MouseState. */
	private int pressX;

	/** MouseState. */
	private int pressY;

	/** DisplayViewProjection. */
	private ViewProjection projection;

	/** DragPlane. */
	private OPlane3D dragPlane;

	/** DragCounter. */
	private int dragCounter;

	/** ViewportFunction. */
	private ViewportFunction viewportFunction;

	/** HeightOnly. */
	private boolean heightOnly;

	/**
	 * Gesture Move-Z navigation construction.
	 * 
	 * @param viewer
	 *            Viewer.
	 * @param viewportFunction
	 *            ViewportFunction.
	 */
	public GestureMoveZ(MapViewer viewer, ViewportFunction viewportFunction) {
		this.viewer = viewer;
		this.viewportFunction = viewportFunction;
	}

	@Override
	public final String getName() {
		return "MoveZ";
	}

	public final boolean isActive() {
		return true;
	}

	public final boolean acceptsPress(MouseEvent event) {
		// Parallel, fixed-position, fixed-projection and free-moving 2D modes are all refused, so
		// only free-moving mode can accept.
		if (!viewer.hasViewPosition()) {
			return false;
		}
		if (viewer.isParallelProjection()) {
			return false;
		}
		if (viewer.hasFixedPosition()) {
			return false;
		}
		if (viewer.hasFixedProjection()) {
			return false;
		}
		if (viewer.isFreeMoving2D()) {
			return false;
		}
		if (viewer.isFreeMoving()) {
			boolean pan = GestureNavigation.isActionButton(viewer, event, "ActionPan");
			boolean panZ = GestureNavigation.isActionButton(viewer, event, "ActionHeightOnly");
			if (!pan && !panZ) {
				return false;
			}
			if (pan) {
				ViewDefinition viewDef = viewer.getViewComponent().getDisplayViewDefinition();
				// Plain pan is taken only in the upper third of the view, the region GestureMoveXY
				// leaves out; the height-only button is accepted anywhere.
				if (viewDef != null && event.getY() < (viewDef.getViewHeight() / 3)) {
					return true;
				}
				return false;
			}
			return true;
		}
		return false;
	}

	public final void mousePressed(MouseEvent event) {
		pressX = event.getX();
		pressY = event.getY();
		heightOnly = GestureNavigation.isActionButton(viewer, event, "ActionHeightOnly");

		// Creates the drag plane
		projection = viewer.getViewComponent().getDisplayViewProjection();
		OLine3D line = OLine3D.create();
		// A ray through the view center gives the viewing direction; line2 keeps its start and
		// drops the far point to the start's height, so its direction is horizontal.
		projection.pixelToWorld(0.5 * projection.getWidth(), 0.5 * projection.getHeight(), line);
		OPoint3D pnt = line.getPoint0();
		OLine3D line2 = OLine3D.fromPoints(pnt,
				OPoint3D.fromPoint2D(line.getPoint1().to2D(), pnt.getZ(), false));
		viewer.getViewCursor().refresh();
		pnt = viewer.getViewCursor().getLastPositionPoint();
		// Without a last cursor point, the plane passes 10 units ahead along that horizontal line.
		if (pnt == null) {
			pnt = line2.getPointAtDistance(10);
		}
		// A plane with a horizontal normal is vertical, so vertical pointer motion turns into
		// height changes.
		dragPlane = OPlane3D.create(pnt, line2.getDirection());
		viewer.getViewComponent().setFastRender(true);
	}

	public final void mouseReleased(MouseEvent event) {
		viewer.getViewComponent().setFastRender(false);
		viewer.fireViewPositionUpdateEvent();
		viewer.getViewComponent().render(true);
	}

	public final void mouseDragged(MouseEvent event) {
		dragCounter++;
		// Only every third drag event is handled, which thins out position updates; the counter
		// goes 1, 2, then handles the event at 3 and resets to 0.
		if (dragCounter < 3) {
			return;
		}
		dragCounter = 0;

		GestureFocusTo.clearViewerAnchorPoint(viewer);

		int x = event.getX();
		int y = event.getY();
		CRS crs = CRS.findCRS(projection.getCRS());
		boolean geoCentric = crs != null && crs.isGeoCentric();
		// In a geocentric CRS the drag leaves the position unchanged.
		if (geoCentric) {
			return;
		}

		// Moves in free moving mode
		// Intersect the drag plane with the mouse start and end lines
		// and compute the new viewer position
		OLine3D line1 = OLine3D.create();
		projection.pixelToWorld(pressX, pressY, line1);
		OPoint3D pnt1 = line1.getPoint(dragPlane.getLineIntersectionParameter(line1));

		OLine3D line2 = OLine3D.create();
		projection.pixelToWorld(x, y, line2);
		OPoint3D pnt2 = line2.getPoint(dragPlane.getLineIntersectionParameter(line2));
		// pnt1 now holds the world shift between the two plane hits, measured from the press and
		// not from the previous event.
		pnt1 = pnt2.subtract(pnt1);

		OPoint3D o = projection.getOrigin().copy(true);
		o._subtract(pnt1);
		// Height-only keeps the press-time X and Y and takes only the new Z.
		if (heightOnly) {
			o = OPoint3D.fromPoint2D(projection.getOrigin().to2D(), o.getZ(), false);
		}
		ViewProjection displayViewProjection = viewer.getViewComponent()
				.getDisplayViewProjection();
		ViewProjection proj = displayViewProjection.newOriginAndCRS(o,
				displayViewProjection.getCRS());
		viewer.setViewPosition(proj.getCRS(), proj.getOrigin(), true);
	}
}
