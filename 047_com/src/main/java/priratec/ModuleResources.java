package priratec;

import com.torvibex.tool.resource.ResourceLoader;

import java.io.InputStream;

/**
 * ModuleResources loads the resources of this module
 */
public final class ModuleResources extends ResourceLoader {

    /**
     * Create a new ModuleResources
     */
    public ModuleResources() {
        super("ext_ind_clearance_clash");
    }

    /**
     * Gets the resource stream corresponding to the given name
     * @param name
     * @return A resource stream, or null if not found
     */
    public InputStream getResourceAsStream(String name) {
        // A name starting with "/" is resolved from the classpath root; otherwise it is relative
        // to this class's package.
        return this.getClass().getResourceAsStream(name);
    }

    /**
     * Gets the image resource corresponding to the given name
     * @param subName
     * @return A resource stream, or null if not found
     */
    public InputStream getImageResource(String subName) {
        // For example, "icon.png" becomes "/resources_ext_ind_clearance_clash/image/icon.png", an
        // absolute classpath path.
        return getResourceAsStream("/resources_ext_ind_clearance_clash/image/" + subName);
    }
}
