package com.torvibex.orbitx.uif.viewer.functions;

import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewport.AbstractFunction;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionGroup;

import java.awt.Cursor;

/**
 * A temporary function set while a viewer loads data: the view shows the busy cursor and takes
 * no mouse input until another function is set.
 */
public final class BusyCursorFunction extends AbstractFunction {

	public static final String NAME = "BusyCursor";

	private final Viewer viewer;

	/** Create the function for a viewer. */
	public BusyCursorFunction(Viewer viewer) {
		this.viewer = viewer;
		setActiveCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}

	/** The function is set directly on the viewer and belongs to no group. */
	@Override
	public ViewportFunctionGroup getGroup() {
		return null;
	}

	@Override
	public String getName() {
		return NAME;
	}

	/** The function has nothing to enable. */
	@Override
	public void setEnabled(boolean enabled) {
	}

	/** The function is active while it is the active function of the viewer. */
	@Override
	public boolean isActive() {
		return viewer.getActiveFunction() == this;
	}

	/** Remove the gestures of the previous function and show the busy cursor. */
	@Override
	public void activate() {
		ViewerComponent component = viewer.getViewComponent();
		if (component == null) return;
		component.getMouseController().clearGestures();
		component.getComponent().setCursor(getActiveCursor());
	}

	/** Show the default cursor again. */
	@Override
	public void deactivate() {
		ViewerComponent component = viewer.getViewComponent();
		if (component != null) component.getComponent().setCursor(Cursor.getDefaultCursor());
	}
}
