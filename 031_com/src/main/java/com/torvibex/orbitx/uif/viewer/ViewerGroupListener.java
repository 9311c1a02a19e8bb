package com.torvibex.orbitx.uif.viewer;

/**
 * Listener for changes of the viewers of a {@link ViewerGroup}.
 */
public interface ViewerGroupListener {

	/** Called when a viewer was added to the group. */
	public void addedViewer(ViewerGroup group, MapViewer viewer);

	/** Called when a viewer was removed from the group. */
	public void removedViewer(ViewerGroup group, MapViewer viewer);

	/** Called when the viewers of the group changed. */
	public void changedViewers(ViewerGroup group);
}
