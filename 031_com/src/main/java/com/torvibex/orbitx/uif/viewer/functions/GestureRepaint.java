package com.torvibex.orbitx.uif.viewer.functions;

import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewport.ViewportFunction;
import com.torvibex.tool.mouse.MouseMove;

import java.awt.event.MouseEvent;

/**
 * Map gesture handler "MoveRepaint": the view is repainted as the mouse moves, so that the
 * overlays following the mouse are drawn again.
 */
public final class GestureRepaint extends MouseMove {

	public static final String NAME = "MoveRepaint";

	private final MapViewer viewer;

	/** Create the gesture for a viewer and the function it belongs to. */
	public GestureRepaint(MapViewer viewer, ViewportFunction viewportFunction) {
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
	public void mouseMoved(MouseEvent event) {
		if (viewer.getViewComponent() != null) viewer.getViewComponent().getComponent().repaint();
	}

	@Override
	public void mouseExited(MouseEvent event) {
		if (viewer.getViewComponent() != null) viewer.getViewComponent().getComponent().repaint();
	}
}
