package com.torvibex.orbitx.driver.fme.generic;

import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.tool.extension.Extension;

/**
* Extension to add an FME driver to the orbit resource driver API.
*/
public final class FMEExtension
	implements Extension
{

	// Extension functions ------------------------------------------------------------------------

	/**
	* Get a description of the extension.
	*
	* @return The description
	*/
	public final String getDescription()
	{
		return "FME extension to the orbit resource driver API";
	}

	/**
	* Register this extension in the system.
	*/
	public final void register()
		throws Exception
	{
		// Registration is by class name. unregister removes the same name, undoing exactly this
		// call.
		ResourceDriverManager.addDriver(FMEDriver.class.getName());
	}

	/**
	* Unregister this extension, removing what is done in "register".
	*/
	public final void unregister()
		throws Exception
	{
		ResourceDriverManager.removeDriver(FMEDriver.class.getName());
	}
}
