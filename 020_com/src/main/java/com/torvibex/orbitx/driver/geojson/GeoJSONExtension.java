package com.torvibex.orbitx.driver.geojson;

import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.tool.extension.Extension;

/**
 * The `GeoJSONExtension` class is an extension to activate the GeoJSON driver.
 *
 */
public final class GeoJSONExtension implements Extension
 {

	/**
	 * Get the description of this extension.
	 *
	 * @return The extension description.
	 */
	@Override
	public final String getDescription()
	 {
		return "GeoJSON extension to the orbit resource driver API";
	 }

	/**
	 * Register this extension.
	 *
	 * @throws Exception
	 *             If it failed to register this extension.
	 */
	@Override
	public final void register() throws Exception
	 {
		// Both register and unregister key the driver by its class name, so renaming the class
		// changes the key that removeDriver looks up.
		ResourceDriverManager.addDriver(GeoJSONDriver.class.getName());
	 }

	/**
	 * Unregister this extension.
	 *
	 * @throws Exception
	 *             If it failed to unregister this extension.
	 */
	@Override
	public final void unregister() throws Exception
	 {
		ResourceDriverManager.removeDriver(GeoJSONDriver.class.getName());
	 }

 }
