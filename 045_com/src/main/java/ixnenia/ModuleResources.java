/*
 * Supplies module resources as input streams: images are looked up under one fixed absolute
 * classpath folder, through the class-based stream lookup.
 */
package ixnenia;

import com.torvibex.tool.resource.ResourceLoader;

import java.io.InputStream;

/**
 *  Resource loader class for the module.
 **/

public final class ModuleResources extends ResourceLoader {
    public ModuleResources() {
        super("driver_fme");
    }
    
    public final InputStream getResourceAsStream(String resourceName) {
        // Names without a leading slash resolve relative to this class's package; a missing
        // resource yields null.
        return getClass().getResourceAsStream(resourceName);
    }
    
    public final InputStream getImageResource(String imageFileName) {
        // For example, "logo.png" becomes "/resources_driver_fme/image/logo.png".
        return getResourceAsStream("/resources_driver_fme/image/" + imageFileName);
    }
}
