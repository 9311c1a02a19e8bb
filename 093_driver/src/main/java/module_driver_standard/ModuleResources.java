package module_driver_standard;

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
        super("driver_standard");
    }

    /**
     * Get the {@code InputStream} related to this resource.
     *
     * @param path Path to the resource
     *
     * @return An {@code InputStream}
     */
    public final InputStream getResourceAsStream(String path) {
        // Paths without a leading slash resolve relative to this class's package. Returns null
        // when the resource is not found.
        return getClass().getResourceAsStream(path);
    }

    /**
     * Retrieve an image from the image resource folder.
     *
     * @param name The image name
     *
     * @return The image resource stream
     */
    public final InputStream getImageResource(String name) {
        // The leading slash makes this an absolute classpath path, so the lookup does not resolve
        // under the module_driver_standard package.
        return getResourceAsStream("/resources_driver_standard/image/" + name);
    }
}
