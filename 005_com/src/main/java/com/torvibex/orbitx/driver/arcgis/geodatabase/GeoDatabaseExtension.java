package com.torvibex.orbitx.driver.arcgis.geodatabase;

import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.tool.extension.Extension;

/**
 * Extension registration for the ArcObjects GeoDatabase resource driver.
 */
public final class GeoDatabaseExtension implements Extension {

	/**
	 * Returns the ArcObjects-GeoDatabase extension description.
	 *
	 * @return Description
	 */
	@Override
	public final String getDescription() {
		return "ArcObjects GeoDatabase extension to the orbit resource driver API";
	}

	/**
	 * Registers the ArcObjects-GeoDatabase driver.
	 *
	 * @throws Exception In case of error
	 */
	@Override
	public final void register() throws Exception {
		// Drivers are registered by class name, so this name must match the one removed in
		// unregister.
		ResourceDriverManager.addDriver(GeoDatabaseDriver.class.getName());
	}

	/**
	 * Unregisters the ArcObjects-GeoDatabase driver.
	 *
	 * @throws Exception In case of error
	 */
	@Override
	public final void unregister() throws Exception {
		ResourceDriverManager.removeDriver(GeoDatabaseDriver.class.getName());
	}
}
