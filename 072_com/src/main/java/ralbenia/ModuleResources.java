package ralbenia;

import com.torvibex.tool.resource.ResourceLoader;

import java.io.InputStream;

/**
 * Resource finder for the ext_ind_delivery module
 */
public final class ModuleResources extends ResourceLoader {

    public ModuleResources() {
        super("ext_ind_delivery");
    }


    /**
     * Return an inputstream on the file given in parameter
     */
    public final InputStream getResourceAsStream(final String path) {
        // A path starting with "/" resolves from the classpath root; null is returned when nothing
        // is found.
        return getClass().getResourceAsStream(path);
    }

    /**
     * Return an inputstream on an image
     */
    public final InputStream getImageResource(final String resourceName) {
        // For example, "a.png" becomes "/resources_ext_ind_delivery/image/a.png".
        return getResourceAsStream("/resources_ext_ind_delivery/image/"
                + resourceName);
    }
}
