package com.torvibex.orbitx.uif.viewer;

/**
 * Listener for changes of the ground height of a {@link MapViewer}.
 */
public interface GroundHeightListener {

	/** Called after the ground height of the viewer changed. */
	public void changedGroundHeight();
}
