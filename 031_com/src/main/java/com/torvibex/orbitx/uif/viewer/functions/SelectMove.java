package com.torvibex.orbitx.uif.viewer.functions;

import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.tool.mouse.MouseMove;

import java.awt.event.MouseEvent;

/**
 * Map gesture handler "SelectMove" of the 3D select function: while a selection rectangle is
 * started, its free corner follows the mouse.
 */
public final class SelectMove extends MouseMove {

	public static final String NAME = "SelectMove";

	private final Viewer viewer;
	private final SelectFunction3D function;

	/** Create the gesture of a select function. */
	public SelectMove(Viewer viewer, SelectFunction3D function) {
		this.viewer = viewer;
		this.function = function;
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public boolean isActive() {
		return function.isActive();
	}

	@Override
	public void mouseMoved(MouseEvent event) {
		if (function.getClickPoints().size() != 1) return;
		function.setHoverPoint(event.getPoint());
		viewer.getViewComponent().getComponent().repaint();
	}
}
