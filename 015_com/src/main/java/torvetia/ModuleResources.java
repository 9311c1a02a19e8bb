/*
 * Loads this module's resources from the classpath, passing a fixed module name to ResourceLoader
 * and resolving image names under one image folder.
 */
package torvetia;

import com.torvibex.tool.resource.ResourceLoader;

import java.io.InputStream;

/**
 * Allows to locate the module resources and load them.
 *
 */
public final class ModuleResources extends ResourceLoader {
    public ModuleResources() {
        super("ext_ind_catalog");
    }

    @Override
    public final InputStream getResourceAsStream(String resource) {
        return getClass().getResourceAsStream(resource);
    }

    public final InputStream getImageResource(String resource){
        // The leading slash makes Class.getResourceAsStream treat the path as absolute, so "x.png"
        // resolves to /resources_ext_ind_catalog/image/x.png.
        return getResourceAsStream("/resources_ext_ind_catalog/image/"+resource);
    }
}
