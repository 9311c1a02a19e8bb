/*
 * Loads module files from the classpath as streams, with image lookups built on the generic path
 * lookup.
 */
package ralbedor;

import com.torvibex.tool.resource.ResourceLoader;

import java.io.InputStream;

/**
 * Class used to retrieve the module resources (images ...)
 */
public final class ModuleResources extends ResourceLoader{

    public ModuleResources() {
        super("ext_ind_cross_sections");
    }

    public final InputStream getResourceAsStream(final String resourcePath) {
        // A path starting with "/" resolves from the classpath root; otherwise it resolves under
        // this package, and null means not found.
        return getClass().getResourceAsStream(resourcePath);
    }

    public final InputStream getImageResource(final String resourceName) {
        // For example, "logo.png" becomes "/resources_ext_ind_cross_sections/image/logo.png".
        return getResourceAsStream("/resources_ext_ind_cross_sections/image/" + resourceName);
    }
}
