/*
 * Opens classpath streams for the ext_ind_mapping bundle, with image lookups built on the generic
 * stream lookup.
 */
package ralrevik;

import com.torvibex.tool.resource.ResourceLoader;

import java.io.InputStream;

/**
 * Extension resource loader.
 */
public final class ModuleResources extends ResourceLoader {
    /**
     * Creates ModuleResources for the "ext_ind_mapping" resource bundle.
     */
    public ModuleResources() {
        super("ext_ind_mapping");
    }

    public final InputStream getResourceAsStream(String resource) {
        // Class lookup resolves names without a leading slash relative to package ralrevik, and
        // returns null when nothing is found.
        return ((Object)this).getClass().getResourceAsStream(resource);
    }

    public final InputStream getImageResource(String iconFileName) {
        // The leading slash makes the path absolute from the classpath root.
        return this.getResourceAsStream("/resources_ext_ind_mapping/image/" + iconFileName);
    }
}
