package com.torvibex.orbitx.uif.viewer;

/**
 * A group of map viewers shown together (for example the viewers of an application or of a
 * photo window). Listeners are told when viewers are added, removed or changed.
 */
public interface ViewerGroup {

	/** Return the viewers of the group, in display order. */
	public MapViewer[] getViewers();

	/** Render all viewers of the group, clearing their buffers first if asked. */
	public void renderViewers(boolean clear);

	/** Add a listener for changes of the viewers. */
	public void addGroupListener(ViewerGroupListener listener);

	/** Remove a listener for changes of the viewers. */
	public void removeGroupListener(ViewerGroupListener listener);

	/** Return the listeners of the group. */
	public ViewerGroupListener[] getGroupListeners();

	/** Return the viewer used as a reference, or null. */
	public MapViewer findReferenceViewer();

	/** Return the viewer with the given id, or null. */
	public MapViewer findViewerById(String id);

	/** Tell all listeners that the viewers changed. */
	public void informViewerListeners();
}
