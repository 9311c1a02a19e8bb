package com.torvibex.orbitx.driver.dgn;

import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.tool.extension.Extension;

/**
 * This class registers the DGN driver for the Orbit API.
 */
public final class DGNExtension implements Extension {

	/**
	 * Returns the description of the extension.
	 * 
	 * @return A string
	 */
	public final String getDescription() {

		return "DGN extension to the orbit resource driver API";
	}

	/**
	 * Registers the extension.
	 * 
	 * @throws Exception
	 */
	public final void register() throws Exception {
		// The driver is offered only when the DGN SDK is installed on this machine.
		if (LibHost.hasDgnPlatformSdk())
			ResourceDriverManager.addDriver(DGNDriver.class.getName());
	}

	/**
	 * Unregisters the extension.
	 * 
	 * @throws Exception
	 */
	public final void unregister() throws Exception {

		// Removal is unconditional, whether or not register added the driver.
		ResourceDriverManager.removeDriver(DGNDriver.class.getName());
	}
}
