/*
 * Pans the map viewer by mouse drag in free-moving, free-moving 2D and fixed-perspective modes.
 * acceptsPress decides from the viewer mode and the pressed action button whether a drag belongs
 * to this gesture. mousePressed then stores the press pixel, the display projection and its
 * origin, and in free-moving mode builds a horizontal drag plane. Each mouseDragged works out the
 * new position from that press-time state rather than from the previous event. mouseReleased ends
 * fast rendering, notifies listeners and renders in full.
 */
package com.torvibex.orbitx.uif.viewer.functions;

import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPlane3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.ViewRasterParallel;
import com.torvibex.orbit.core.render.ViewRasterPerspective;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewport.ViewportFunction;
import com.torvibex.tool.mouse.MouseDrag;

import java.awt.Point;
import java.awt.event.MouseEvent;

/**
 * Extended Gesture for navigation XY2D.
 * 
 */
public final class GestureMoveXY extends MouseDrag {
	/** Gesture Name. */
	public final static String NAME = "MoveXY";

	/** Viewer. */
	private MapViewer viewer;

	/** ViewportFunction. */
	private ViewportFunction viewportFunction;

	/** MouseState. */
	private int pressX;

	/** MouseState. */
	private int pressY;

	/** Viewer origin. */
	private OPoint3D origin;

	/** DisplayViewProjection. */
	private ViewProjection projection;

	/** DragPlane. */
	private OPlane3D dragPlane;

	/** Raster pixel center offset in fixed projection mode. */
	private Point fixedOffset;

	/**
	 * Gesture Move-X/Y navigation construction.
	 * 
	 * @param viewer
	 *            Viewer.
	 * @param viewportFunction
	 *            ViewportFunction.
	 */
	public GestureMoveXY(MapViewer viewer, ViewportFunction viewportFunction) {
		this.viewer = viewer;
		this.viewportFunction = viewportFunction;
	}

	@Override
	public final String getName() {
		return NAME;
	}

	public final boolean isActive() {
		return true;
	}

	/**
	 * Checks the globe view.
	 * 
	 * @param projection
	 *            ViewProjection.
	 * @return <code>true</code> is globe view.
	 */
	public static boolean isGlobeView(ViewProjection projection) {
		// True only when the projection's CRS is found and is geocentric and its raster is either
		// a parallel or a perspective raster; every other case, including a null projection,
		// yields false.
		if (projection == null) {
			return false;
		}
		CRS crs = CRS.findCRS(projection.getCRS());
		if (crs == null) {
			return false;
		}
		if (!crs.isGeoCentric()) {
			return false;
		}
		boolean parallel = projection.getRaster() instanceof ViewRasterParallel;
		boolean perspective = projection.getRaster() instanceof ViewRasterPerspective;
		if (!parallel && !perspective) {
			return false;
		}
		return true;
	}

	public final boolean acceptsPress(MouseEvent event) {
		// Modes are tested in this order, so free-moving 2D is checked before the
		// parallel-projection rejection, and free-moving and fixed-position are both checked
		// before the fixed-projection branch.
		if (!viewer.hasViewPosition()) {
			return false;
		}
		if (viewer.isFreeMoving2D()) {
			boolean pan = GestureNavigation.isActionButton(viewer, event, "ActionPan");
			boolean panFree = GestureNavigation.isActionButton(viewer, event, "ActionPanOnly");
			boolean rotate = GestureNavigation.isAnyActionButton(viewer, event,
					GestureNavigation.ROTATE_ACTIONS);
			if (!pan && !panFree && !rotate) {
				return false;
			}
			return true;
		} else if (viewer.isParallelProjection()) {
			return false;
		} else if (viewer.isFreeMoving()) {
			boolean pan = GestureNavigation.isActionButton(viewer, event, "ActionPan");
			boolean panFree = GestureNavigation.isActionButton(viewer, event, "ActionPanOnly");
			if (panFree) {
				return true;
			} else if (pan) {
				ViewDefinition viewDef = viewer.getViewComponent().getDisplayViewDefinition();
				// Plain pan is taken only below the upper third of the view, while GestureMoveZ
				// takes the same button only above it, so one button is split between horizontal
				// and height moves; with a view height of 600, y 250 pans here and y 150 goes to
				// GestureMoveZ.
				if (viewDef != null && event.getY() > (viewDef.getViewHeight() / 3)) {
					return true;
				}
				return false;
			}
		} else if (viewer.hasFixedPosition()) {
			return false;
		} else {
			if (viewer.hasFixedProjection()) {
				boolean pan = GestureNavigation.isActionButton(viewer, event, "ActionPan");
				boolean panFree = GestureNavigation.isActionButton(viewer, event, "ActionPanOnly");
				boolean rotate = GestureNavigation.isAnyActionButton(viewer, event,
						GestureNavigation.ROTATE_ACTIONS);
				if (!pan && !panFree && !rotate) {
					return false;
				}
				return true;
			}
		}
		// Also reached by free-moving presses that use neither pan button, and by last-branch
		// presses when there is no fixed projection.
		return false;
	}

	public final void mousePressed(MouseEvent event) {
		pressX = event.getX();
		pressY = event.getY();

		projection = viewer.getViewComponent().getDisplayViewProjection();
		origin = projection.getOrigin();

		if (viewer.isFreeMoving()) {
			// Creates the drag plane
			viewer.getViewCursor().refresh();
			OPoint3D pnt = viewer.getViewCursor().getLastPositionPoint();
			// The plane passes through the cursor's last picked point, else its center point, else
			// a point 2 units below the origin along Z, so a plane exists even when nothing lies
			// under the cursor.
			if (pnt == null) {
				pnt = viewer.getViewCursor().getCenterPositionPoint();
				if (pnt == null) {
					pnt = origin.move(0, 0, -2);
				}
			}
			pnt = OPoint3D.fromPoint(pnt, true);
			// The plane lives in normalized coordinates with a Z-up normal, and mouseDragged
			// converts its rays into the same space before intersecting, so both sides must stay
			// in that space.
			projection.worldToNormalized(pnt);
			dragPlane = OPlane3D.create(pnt, OPoint3D.UNIT_Z);
		} else if (viewer.hasFixedProjection()) {
			fixedOffset = viewer.getFixedProjectionRasterPixelCenterOffset();
			// A missing offset counts as no offset.
			if (fixedOffset == null) {
				fixedOffset = new Point(0, 0);
			}
		}

		// Fast rendering stays on until mouseReleased turns it off.
		viewer.getViewComponent().setFastRender(true);
	}

	public final void mouseReleased(MouseEvent event) {
		viewer.getViewComponent().setFastRender(false);
		// Listeners are notified once per drag, at release, and then a full render replaces the
		// fast frames.
		viewer.fireViewPositionUpdateEvent();
		viewer.getViewComponent().render(true);
	}

	/**
	 * Moves to.
	 * 
	 * @param viewer
	 *            Viewer.
	 * @param projection
	 *            ViewProjection.
	 * @param pressX
	 *            PressX.
	 * @param pressY
	 *            PressY.
	 * @param x
	 *            X.
	 * @param y
	 *            Y.
	 * @param shift
	 *            Shift.
	 * @param ctrl
	 *            Control.
	 */
	public static void moveTo(MapViewer viewer, ViewProjection projection, int pressX, int pressY,
			int x, int y, boolean shift, boolean ctrl) {
		if (viewer.isFreeMoving2D()) {
			// Moves in free moving 2D mode
			double pixelSize = viewer.getViewRasterPixelSize();
			// Shift triples the step and Ctrl multiplies it by 30; Shift wins when both are held,
			// and mouseDragged always passes false for both.
			if (shift) {
				pixelSize *= 3;
			} else if (ctrl) {
				pixelSize *= 30;
			}
			OPoint3D origin = projection.getOrigin();
			// Screen Y grows downward, hence the opposite signs: with pixel size 0.5 and a drag of
			// 10 px right and 4 px down, the origin moves by (-5, +2, 0) from the press-time
			// origin, so the map follows the pointer.
			viewer.setViewPosition(
					null,
					origin.move(-pixelSize * (x - pressX), pixelSize * (y - pressY), 0),
					true);
		} else if (viewer.hasFixedProjection() && viewer.isPerspectiveProjection()) {
			// Moves in fixed perspective mode
			ViewRasterPerspective raster = (ViewRasterPerspective) projection.getRaster();
			// ox and oy give the current offset of the raster center from the raster origin, and
			// the drag delta is subtracted from them; for example, ox 0 and a drag of 20 px to the
			// right give offset.x -20, and the int cast drops any fraction.
			double ox = -raster.getOriginX() + raster.getWidth() / 2;
			double oy = -raster.getOriginY() + raster.getHeight() / 2;
			Point offset = new Point(0, 0);
			offset.x = (int) (ox - x + pressX);
			offset.y = (int) (oy - y + pressY);
			viewer.setFixedProjection(viewer.getFixedProjectionRasterPixelSize(), offset);
			viewer.getViewComponent().render(true);
		}
	}

	public final void mouseDragged(MouseEvent event) {
		int x = event.getX();
		int y = event.getY();

		// The viewer anchor point is cleared on every drag event, whichever branch runs.
		GestureFocusTo.clearViewerAnchorPoint(viewer);

		if (viewer.isFreeMoving()) {
			// Moves in free moving mode
			OLine3D line1 = OLine3D.create();
			// Rays through the press pixel and the current pixel, both taken from the press-time
			// projection, are moved into normalized space and cut with the drag plane; the
			// difference of the two hits, converted back to world, is how far the grabbed point
			// must travel.
			projection.pixelToWorld(pressX, pressY, line1);
			projection.worldToNormalized(line1.getPoint0());
			projection.worldToNormalized(line1.getPoint1());
			OPoint3D pnt1 = OPoint3D.create();
			line1.getPointTo(dragPlane.getLineIntersectionParameter(line1), pnt1);
			OLine3D line2 = OLine3D.create();
			projection.pixelToWorld(x, y, line2);
			projection.worldToNormalized(line2.getPoint0());
			projection.worldToNormalized(line2.getPoint1());
			OPoint3D pnt2 = OPoint3D.create();
			line2.getPointTo(dragPlane.getLineIntersectionParameter(line2), pnt2);
			projection.normalizedToWorld(pnt1);
			projection.normalizedToWorld(pnt2);
			pnt2 = pnt2.subtract(pnt1);
			OPoint3D o = origin.copy(true);
			// Subtracting that shift from the press-time origin keeps the grabbed point under the
			// pointer; hits 3 units apart in X move the origin 3 units the other way.
			o._subtract(pnt2);
			ViewProjection displayViewProjection;
			
			// Computes the new viewer position
			displayViewProjection = viewer.getViewComponent().getDisplayViewProjection();
			// The new origin is applied with the CRS of the current display projection, not the
			// press-time one.
			ViewProjection proj = displayViewProjection.newOriginAndCRS(o,
					displayViewProjection.getCRS());
			viewer.setViewPosition(proj.getCRS(), proj.getOrigin(), true);
		} else {
			moveTo(viewer, projection, pressX, pressY, event.getX(), event.getY(), false, false);
		}
	}

}
