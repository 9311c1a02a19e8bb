package com.torvibex.app.ext.attributefilter;

import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.tool.extension.Extension;

/**
 * The registration of the module in the application
 * as an extension of the application.
 */
public final class ExtensionRegistration
	implements Extension
{
    @Override
	public final String getDescription()
	{
        return "The 'attributefilter' application extension";
    }

    
    @Override
	public final void register() throws Exception
    {
    	// Registered by class name; unregister must use the same name to remove it.
    	AppExtensionManager.addExtension(ExtensionManager.class.getName());
    }

    
    @Override
	public final void unregister() throws Exception
    {
    	AppExtensionManager.removeExtension(ExtensionManager.class.getName());
    }
}
