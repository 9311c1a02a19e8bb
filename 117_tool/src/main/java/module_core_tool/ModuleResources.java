package module_core_tool;

import com.torvibex.tool.resource.ResourceLoader;

import java.io.InputStream;

/**
 * Resource finder of the tool module: the images its own components load.
 */
public final class ModuleResources extends ResourceLoader {

    /**
     * Constructor.
     */
    public ModuleResources() {
        super("core_tool");
    }

    /**
     * Get the {@code InputStream} related to this resource.
     *
     * @param path Path to the resource
     * @return An {@code InputStream}, or null if the resource is not found
     */
    public final InputStream getResourceAsStream(String path) {
        return getClass().getResourceAsStream(path);
    }

    /**
     * Get the {@code InputStream} of an image of this module, found under
     * /resources_core_tool/image/.
     *
     * @param path Name of the image
     * @return An {@code InputStream}, or null if the image is not found
     */
    public final InputStream getImageResource(String path) {
        return getResourceAsStream("/resources_core_tool/image/" + path);
    }
}
