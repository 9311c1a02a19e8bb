package com.torvibex.orbitx.uif.viewer.functions;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewport.ViewportFunction;
import com.torvibex.tool.animation.Animator;
import com.torvibex.tool.animation.StandardEasing;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mouse.MouseClick;

import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/**
 * Map gesture handler "FocusTo": a double click turns the view towards the point under the
 * mouse, which becomes the anchor point of the viewer (the point zooms and rotations keep in
 * place, held as the "AnchorPosition" property) until the view is moved.
 */
public final class GestureFocusTo extends MouseClick {

	public static final String NAME = "FocusTo";
	/** Viewer property holding the anchor point (a CRSCoordinate). */
	public static final String PROPERTY_ANCHOR_POSITION = "AnchorPosition";
	/** Duration of an animated focus, in milliseconds. */
	private static final int ANIMATION_DURATION = 1000;

	private final MapViewer viewer;

	/** Create the gesture for a viewer and the function it belongs to. */
	public GestureFocusTo(MapViewer viewer, ViewportFunction viewportFunction) {
		this.viewer = viewer;
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public boolean isActive() {
		return true;
	}

	@Override
	public boolean acceptsClick(MouseEvent event) {
		return SwingUtilities.isLeftMouseButton(event) && (event.getClickCount() == 2) && viewer.hasViewPosition() && !viewer.isFreeMoving2D();
	}

	@Override
	public void mouseClicked(MouseEvent event) {
		OPoint3D point = viewer.getViewCursor().calculateAPosition(event.getX(), event.getY());
		if (point == null) {
			Message.print("GestureFocusTo", "No position to focus to");
			return;
		}
		focusToXYZ(viewer, viewer.getViewCRS(), point, 0.0, true);
	}

	/** Return the anchor point of a viewer in its view CRS, or null if none is set. */
	public static OPoint3D getViewerAnchorPoint(MapViewer viewer) {
		CRSCoordinate anchor = (CRSCoordinate) viewer.getProperty(PROPERTY_ANCHOR_POSITION);
		if ((anchor == null) || (viewer.getViewCRS() == null)) return null;
		return OPoint3D.fromCoordinate(anchor.transformTo(viewer.getViewCRS()).getCoordinate(), false);
	}

	/** Clear the anchor point of a viewer. */
	public static void clearViewerAnchorPoint(MapViewer viewer) {
		if (viewer.getProperty(PROPERTY_ANCHOR_POSITION) != null) viewer.setProperty(PROPERTY_ANCHOR_POSITION, null);
	}

	/**
	 * Turn the view of a viewer towards a coordinate, which becomes the anchor point.
	 * @param fov The field of view (or pixel size in parallel) to show the coordinate with, 0 to keep it
	 * @param animated True to turn the view smoothly
	 */
	public static void focusToCoordinate(MapViewer viewer, CRSCoordinate coordinate, double fov, boolean animated) {
		if (coordinate == null) return;
		if (viewer.getViewCRS() == null) {
			Message.print("GestureFocusTo", "The viewer has no view CRS to focus in");
			return;
		}
		CRSCoordinate target = coordinate.transformTo(viewer.getViewCRS());
		focus(viewer, OPoint3D.fromCoordinate(target.getCoordinate(), false), coordinate, fov, animated);
	}

	/** Turn the view of a viewer towards a coordinate, which becomes the anchor point. */
	public static void focusToXYZ(Viewer viewer, CRSCoordinate coordinate, double fov, boolean animated) {
		focusToCoordinate(viewer, coordinate, fov, animated);
	}

	/** Turn the view of a viewer towards a point in a CRS, which becomes the anchor point. */
	public static void focusToXYZ(MapViewer viewer, String crs, OPoint3D point, double fov, boolean animated) {
		if (point == null) return;
		focusToCoordinate(viewer, new CRSCoordinate(crs, point.getCoordinate()), fov, animated);
	}

	/** Turn the view towards a point in the view CRS. */
	private static void focus(MapViewer viewer, OPoint3D target, CRSCoordinate anchor, double fov, boolean animated) {
		viewer.setProperty(PROPERTY_ANCHOR_POSITION, anchor);
		if (!viewer.hasViewPosition()) return;
		OPoint3D direction = target.subtract(viewer.getViewPosition());
		if (direction.getLength() == 0.0) return;
		double pan = ViewProjection.getPanAngle(direction);
		double tilt = ViewProjection.getTiltAngle(direction);
		String id = MapViewerActuator.generateTweenObjectId(viewer);
		Animator.getInstance().stop(id);
		if (!animated) {
			viewer.setViewPositionAndAngles(viewer.getViewCRS(), null, pan, tilt, viewer.getViewRoll(), fov, true);
			return;
		}
		// The pan turns the short way round.
		double fromPan = viewer.getViewPan();
		double toPan = fromPan + Math.IEEEremainder(pan - fromPan, 360.0);
		double fromFov = viewer.isPerspectiveProjection() ? viewer.getViewFOV() : viewer.getViewRasterPixelSize();
		String[] names = (fov > 0.0) ? new String[] {"pan", "tilt", "fov"} : new String[] {"pan", "tilt"};
		double[] from = (fov > 0.0) ? new double[] {fromPan, viewer.getViewTilt(), fromFov} : new double[] {fromPan, viewer.getViewTilt()};
		double[] to = (fov > 0.0) ? new double[] {toPan, tilt, fov} : new double[] {toPan, tilt};
		Animator.getInstance().tween(id, names, from, to, ANIMATION_DURATION, StandardEasing.exponentialOut, new MapViewerActuator(viewer));
	}
}
