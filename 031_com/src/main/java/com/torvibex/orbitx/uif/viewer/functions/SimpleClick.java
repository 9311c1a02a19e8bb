package com.torvibex.orbitx.uif.viewer.functions;

import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewport.AbstractFunction;
import com.torvibex.orbitx.uif.viewport.ViewportFunction;
import com.torvibex.tool.mouse.MouseClick;

import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/**
 * Map gesture handler "SimpleClick": a left click in the view is passed to a listener, while the
 * function it belongs to is active.
 */
public final class SimpleClick extends MouseClick {

	public static final String NAME = "SimpleClick";

	private final MapViewer viewer;
	private final ViewportFunction viewportFunction;
	private final SimpleClickListener listener;

	/** Create the gesture for a viewer, the function it belongs to and a listener. */
	public SimpleClick(MapViewer viewer, ViewportFunction viewportFunction, SimpleClickListener listener) {
		this.viewer = viewer;
		this.viewportFunction = viewportFunction;
		this.listener = listener;
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public boolean isActive() {
		if (viewportFunction instanceof AbstractFunction) return ((AbstractFunction) viewportFunction).isActive();
		return viewer.getActiveFunction() == viewportFunction;
	}

	@Override
	public boolean acceptsClick(MouseEvent event) {
		return SwingUtilities.isLeftMouseButton(event) && viewer.hasViewPosition();
	}

	@Override
	public void mouseClicked(MouseEvent event) {
		listener.doMouseClicked(this, event);
	}
}
