package com.torvibex.orbitx.uif.viewer;

import java.util.Properties;

/**
 * The preferences a {@link Viewer} is created with.
 */
public interface ViewerPreferences {

	/** Return the configuration of the viewer. */
	public Properties getConfiguration();

	/** Determine whether the mouse-wheel zoom is inversed. */
	public boolean isInverseZoom();
}
