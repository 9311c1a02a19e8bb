/*
 * Hooks the orbit client into the application by adding its fully qualified class name to the
 * extension manager on register, and removing that same name on unregister.
 */
package com.torvibex.app.ext.orbit;

import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.tool.extension.Extension;

/**
 * This class is the OrBIT application registration point.
 */
public final class ExtensionRegistration
        implements
        Extension {

    @Override
    public final String getDescription() {

        return "The 'orbit' application extension";
    }
    
    @Override
    public final void register()
            throws
            Exception {

        AppExtensionManager.addExtension( OrbitClient.class.getName() );
    }
    
    @Override
    public final void unregister()
            throws
            Exception {

        // Uses the same class-name key as register, so the two calls stay paired.
        AppExtensionManager.removeExtension( OrbitClient.class.getName() );
    }
}
