package com.torvibex.orbitx.uif.viewer.functions;

import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.tool.mouse.MouseClick;

import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/**
 * Map gesture handler "SelectClick" of the 3D select function: a left click selects the objects
 * at the pixel; with Alt held it starts a selection rectangle, which the next click completes.
 * Shift deselects and Control toggles the selection.
 */
public final class SelectClick extends MouseClick {

	public static final String NAME = "SelectClick";

	private final Viewer viewer;
	private final SelectFunction3D function;

	/** Create the gesture of a select function. */
	public SelectClick(Viewer viewer, SelectFunction3D function) {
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
	public boolean acceptsClick(MouseEvent event) {
		return SwingUtilities.isLeftMouseButton(event) && viewer.hasViewPosition();
	}

	@Override
	public void mouseClicked(MouseEvent event) {
		boolean pending = !function.getClickPoints().isEmpty();
		if (!pending && event.isAltDown()) {
			// The first corner of a rectangle; the selection waits for the second.
			function.getClickPoints().add(event.getPoint());
			function.setHoverPoint(event.getPoint());
			viewer.getViewComponent().getComponent().repaint();
			return;
		}
		function.getClickPoints().add(event.getPoint());
		function.completeSelection(event.isShiftDown(), event.isControlDown());
		viewer.getViewComponent().getComponent().repaint();
	}
}
