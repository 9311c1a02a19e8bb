package com.torvibex.orbitx.uif.viewer.display;

import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.tool.cursor.CursorManager;

/**
 * The component of a {@link Viewer} rendering its viewport layers, which can clear the busy
 * cursor once a rendering is shown (for viewers whose functions set it while a view is loading).
 */
public final class DefaultViewComponent extends BasicViewComponent {

	private static final long serialVersionUID = 1L;

	private volatile boolean clearBusyCursorAfterRepaint;

	/** Create the component of a viewer. */
	public DefaultViewComponent(Viewer viewer) {
		super(viewer, false);
		this.clearBusyCursorAfterRepaint = false;
	}

	/** Set whether the busy cursor is cleared after each rendering. */
	public void setClearBusyCursorAfterRepaint(boolean clearBusyCursorAfterRepaint) {
		this.clearBusyCursorAfterRepaint = clearBusyCursorAfterRepaint;
	}

	@Override
	protected void renderFinished() {
		super.renderFinished();
		if (clearBusyCursorAfterRepaint) CursorManager.clearBusyCursor();
	}
}
