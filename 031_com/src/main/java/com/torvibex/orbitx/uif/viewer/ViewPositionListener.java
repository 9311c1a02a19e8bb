package com.torvibex.orbitx.uif.viewer;

/**
 * Listener for changes of the view position and angles of a {@link MapViewer}.
 */
public interface ViewPositionListener {

	/** Called after the view position or angles of the viewer changed. */
	public void changedViewPosition(MapViewer viewer);
}
