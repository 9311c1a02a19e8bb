package com.torvibex.orbitx.uif.viewer.functions;

import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewport.AbstractFunction;
import com.torvibex.orbitx.uif.viewport.ViewportFunction;
import com.torvibex.tool.mouse.MouseClick;

import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/**
 * Map gesture handler "ContextMenu": a right click shows the popup menu of the viewer, unless
 * the function refuses the default popup.
 */
public final class GestureContextMenu extends MouseClick {

	public static final String NAME = "ContextMenu";

	private final Viewer viewer;
	private final ViewportFunction viewportFunction;

	/** Create the gesture for a viewer and the function it belongs to. */
	public GestureContextMenu(Viewer viewer, ViewportFunction viewportFunction) {
		this.viewer = viewer;
		this.viewportFunction = viewportFunction;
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
		if (!SwingUtilities.isRightMouseButton(event)) return false;
		if ((viewportFunction instanceof AbstractFunction) && !((AbstractFunction) viewportFunction).allowsDefaultPopup()) return false;
		return true;
	}

	@Override
	public void mouseClicked(MouseEvent event) {
		viewer.showContextMenu(event);
	}
}
