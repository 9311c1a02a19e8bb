package module_core_interactive;

import com.torvibex.tool.resource.ResourceLoader;

import java.io.InputStream;

/**
 * Resource finder of the interactive module.
 */
public final class ModuleResources extends ResourceLoader {

    /**
     * Constructor.
     */
    public ModuleResources() {
        super("core_interactive");
    }

    /**
     * Get the {@code InputStream} of a resource.
     *
     * @param path Path to the resource (relative to this package, or absolute with a leading slash)
     * @return An {@code InputStream}, or null when the resource is missing
     */
    public final InputStream getResourceAsStream(String path) {
        return getClass().getResourceAsStream(path);
    }

    /**
     * Get an image from the image resource folder.
     *
     * @param name The image name
     * @return The image resource stream, or null when the image is missing
     */
    public final InputStream getImageResource(String name) {
        return getResourceAsStream("/resources_core_interactive/image/" + name);
    }
}
