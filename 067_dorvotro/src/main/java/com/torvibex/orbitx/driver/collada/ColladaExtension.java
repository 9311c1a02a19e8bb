/*
 * Adds ColladaDriver to ResourceDriverManager by its class name on register and removes it by the
 * same name on unregister.
 */
package com.torvibex.orbitx.driver.collada;

import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.tool.extension.Extension;

/**
 * Extension permettant d'enregistrer le driver Collada
 *
 *
 */
public final class ColladaExtension implements Extension {

	@Override
	public final String getDescription() {
		return "Collada extension to the orbit resource driver API";
	}

	@Override
	public final void register() throws Exception {
		ResourceDriverManager.addDriver(ColladaDriver.class.getName());

	}

	@Override
	public final void unregister() throws Exception {
		ResourceDriverManager.removeDriver(ColladaDriver.class.getName());

	}

}
