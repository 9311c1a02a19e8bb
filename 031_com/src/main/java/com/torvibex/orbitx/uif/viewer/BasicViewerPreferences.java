package com.torvibex.orbitx.uif.viewer;

import java.util.Properties;

/**
 * Viewer preferences kept in a configuration of their own.
 */
public final class BasicViewerPreferences implements ViewerPreferences {

	private final Properties configuration = new Properties();

	@Override
	public Properties getConfiguration() {
		return configuration;
	}

	@Override
	public boolean isInverseZoom() {
		return Boolean.parseBoolean(configuration.getProperty(MapViewer.PROPERTY_IS_INVERSE_ZOOM, "false"));
	}

	/** Set whether the mouse-wheel zoom is inversed; the viewer reads it from the configuration. */
	public void setInverseZoom(boolean inverseZoom) {
		configuration.setProperty(MapViewer.PROPERTY_IS_INVERSE_ZOOM, Boolean.toString(inverseZoom));
	}
}
