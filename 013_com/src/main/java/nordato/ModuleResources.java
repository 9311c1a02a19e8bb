package nordato;

import com.torvibex.tool.resource.ResourceLoader;

import java.io.InputStream;

/**
 * Access to resources for the automated feature extraction module.
 */
public final class ModuleResources extends ResourceLoader {

    /**
     * Main constructor.
     */
    public ModuleResources() {
        // Module name handed to ResourceLoader.
        super("ext_ind_automated_feature_extraction");
    }

    /**
     * Get an inputStream on a specific resource.
     *
     * @param resourceName Name of the resource to load.
     * @return An InputStream, or null if the resource cannot be loaded.
     */
    public final InputStream getResourceAsStream(String resourceName) {
        // Class.getResourceAsStream resolves names without a leading slash against this class's
        // package. It returns null when nothing is found.
        return this.getClass().getResourceAsStream(resourceName);
    }

    /**
     * Get an InputStream on the requested image.
     *
     * @param imageName Image name
     * @return Image InputStream
     */
    public final InputStream getImageResource(String imageName) {
        // The leading slash makes this path absolute from the classpath root.
        return getResourceAsStream("/resources_ext_ind_automated_feature_extraction/image/" + imageName);
    }
}
