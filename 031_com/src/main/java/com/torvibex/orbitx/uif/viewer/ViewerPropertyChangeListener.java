package com.torvibex.orbitx.uif.viewer;

/**
 * Listener for changes of the properties of a {@link MapViewer}.
 */
public interface ViewerPropertyChangeListener {

	/** Called after a property of the viewer was set. */
	public void propertyChanged(MapViewer viewer, String propertyName, Object previousValue, Object newValue);
}
