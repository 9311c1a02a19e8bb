package module_app_torvibex;

import com.torvibex.tool.resource.ResourceLoader;

import java.io.InputStream;

/**
 * Resource finder of the application: its images.
 */
public final class ModuleResources extends ResourceLoader {

    /**
     * Constructor.
     */
    public ModuleResources() {
        super("app_torvibex");
    }

    /**
     * Get the {@code InputStream} related to this resource.
     *
     * @param path Path to the resource
     *
     * @return An {@code InputStream}, or null if the resource is not found
     */
    public final InputStream getResourceAsStream(String path) {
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
        // The leading slash makes the path absolute from the class path root.
        return getResourceAsStream("/resources_app_torvibex/image/" + name);
    }
}
