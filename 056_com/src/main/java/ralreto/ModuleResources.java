package ralreto;

import com.torvibex.tool.resource.ResourceLoader;

import java.io.InputStream;

/**
 * Class loading the resources used into the ralreto package
 */
public final class ModuleResources extends ResourceLoader {

    /**
     * Creates the ResourceLoader with the correct namespace
     */
    public ModuleResources() {
        super("ext_ind_feature_extraction");
    }

    /**
     * Gets the InputStream of a resource.
     */
    public final InputStream getResourceAsStream(String path) {
        // Returns null when nothing exists at the path.
        return getClass().getResourceAsStream(path);
    }

    /**
     * Gets the InputStream of an image resource.
     */
    public final InputStream getImageResource(String path) {
        // The leading slash resolves the image path from the classpath root, not from this class's
        // package.
        return getResourceAsStream("/resources_ext_ind_feature_extraction/image/"+path);
    }
}
