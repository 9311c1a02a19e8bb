package module_core_mapping3d_sdk;

import com.torvibex.tool.resource.ResourceLoader;

import java.io.InputStream;

/**
 * Resource finder.
 */
public final class ModuleResources extends ResourceLoader {

    /**
     * Constructor.
     */
    public ModuleResources() {
        super("core_mapping3d_sdk");
    }

    /**
     * Get the {@code InputStream} related to this resource.
     *
     * @param path Path to the resource
     *
     * @return An {@code InputStream}, or null when the resource is not found
     */
    public final InputStream getResourceAsStream(String path) {
        return getClass().getResourceAsStream(path);
    }

    /**
     * Retrieve an image from the image resource folder.
     *
     * @param name The image name
     *
     * @return The image resource stream, or null when there is no such image
     */
    public final InputStream getImageResource(String name) {
        return getResourceAsStream("/resources_core_mapping3d_sdk/image/" + name);
    }
}
