/*
 * Registers and removes the oblique extension with the application's extension manager. Both calls
 * identify it by the fully qualified class name of ObliqueExtension.
 */
package com.torvibex.app.ext.oblique;

import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.tool.extension.Extension;

//	DESCRIPTION ::-------------------------
/**
 * Initialisation class.
 * Manages installation and removal of the oblique extension
 * 
 */
public final class ExtensionRegistration implements Extension
{
//	CONSTRUCTOR ::-------------------------
    /**
     *	Construct the registration
     */
	public ExtensionRegistration()
	{	}

//	METHOD ::------------------------------
    /**
     *	{@inheritDoc}
     */
	@Override
    public final String getDescription()
	{
		return "The 'oblique' application extension";
	}

    /**
     *	{@inheritDoc}
     */
	@Override
	public final void register() throws Exception
	{
		// The name comes from the class literal, so renaming ObliqueExtension changes this key and
		// the one in unregister together.
		AppExtensionManager.addExtension( com.torvibex.app.ext.oblique.ObliqueExtension.class.getName() );
	}

    /**
     *	{@inheritDoc}
     */
	@Override
	public final void unregister() throws Exception
	{
		AppExtensionManager.removeExtension( com.torvibex.app.ext.oblique.ObliqueExtension.class.getName() );
	}
}
