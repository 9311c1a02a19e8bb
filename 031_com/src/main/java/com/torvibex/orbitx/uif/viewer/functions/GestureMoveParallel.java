package com.torvibex.orbitx.uif.viewer.functions;

import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewport.ViewportFunction;
import com.torvibex.tool.mouse.MouseDrag;

import java.awt.event.MouseEvent;

/**
 * Map gesture handler "MoveParallel": in parallel projection, the pan buttons drag the view, so
 * that the content follows the mouse. The view moves in the view plane, or over the ground
 * (keeping its height).
 */
public final class GestureMoveParallel extends MouseDrag {

	public static final String NAME = "MoveParallel";

	private final MapViewer viewer;
	private final boolean inViewPlane;
	private int pressX, pressY;
	private ViewProjection projection;

	/**
	 * Create the gesture.
	 * @param viewer The viewer
	 * @param viewportFunction The function it belongs to
	 * @param inViewPlane True to move in the view plane, false to move over the ground
	 */
	public GestureMoveParallel(MapViewer viewer, ViewportFunction viewportFunction, boolean inViewPlane) {
		this.viewer = viewer;
		this.inViewPlane = inViewPlane;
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
	public boolean acceptsPress(MouseEvent event) {
		if (!viewer.hasViewPosition() || !viewer.isParallelProjection() || viewer.isFreeMoving2D()) return false;
		if (viewer.hasFixedPosition() || viewer.hasFixedProjection()) return false;
		return GestureNavigation.isActionButton(viewer, event, GestureNavigation.ACTION_PAN_AND_HEIGHT)
			|| GestureNavigation.isActionButton(viewer, event, GestureNavigation.ACTION_PAN_ONLY);
	}

	@Override
	public void mousePressed(MouseEvent event) {
		pressX = event.getX();
		pressY = event.getY();
		// Each drag is computed from the press state, not added up from earlier drags.
		projection = viewer.getViewComponent().getDisplayViewProjection();
		viewer.getViewComponent().setFastRender(true);
	}

	@Override
	public void mouseDragged(MouseEvent event) {
		if (projection == null) return;
		double pixelSize = projection.getRaster().getPixelSizeAtDistance(1.0);
		// The view moves against the mouse: screen right is view +x, screen down is view -y.
		OPoint3D move = OPoint3D.create();
		move.setXYZ(-(event.getX() - pressX) * pixelSize, (event.getY() - pressY) * pixelSize, 0.0);
		projection.viewToWorldRelative(move, move);
		if (!inViewPlane) {
			// Over the ground the horizontal part keeps the length of the move.
			double length = move.getLength();
			double horizontal = Math.sqrt(move.getX() * move.getX() + move.getY() * move.getY());
			if (horizontal == 0.0) return;
			move.setXYZ(move.getX() * length / horizontal, move.getY() * length / horizontal, 0.0);
		}
		viewer.setViewPosition(projection.getCRS(), projection.getOrigin().add(move), true);
	}

	@Override
	public void mouseReleased(MouseEvent event) {
		projection = null;
		viewer.getViewComponent().setFastRender(false);
		GestureFocusTo.clearViewerAnchorPoint(viewer);
		viewer.fireViewPositionUpdateEvent();
		viewer.getViewComponent().render(true);
	}
}
