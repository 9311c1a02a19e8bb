package module_tool_dataconversion;

import com.torvibex.tool.resource.ResourceLoader;

import java.io.InputStream;

/**
 * Specific resource loader for this module.
 */
public final class ModuleResources extends ResourceLoader {

    /**
     * Constructor.
     */
    public ModuleResources() {
        super("tool_dataconversion");
    }

    /**
     * Get an {@link InputStream} on a resource.
     *
     * @param path Path to the resource; without a leading slash it resolves inside this package
     * @return The stream, or null when the resource is not found
     */
    public final InputStream getResourceAsStream(final String path) {
        return getClass().getResourceAsStream(path);
    }

    /**
     * Get an image resource of this module.
     *
     * @param name The image name
     * @return The stream, or null when the image is not found
     */
    public final InputStream getImageResource(final String name) {
        return getResourceAsStream("/resources_tool_dataconversion/image/" + name);
    }
}
