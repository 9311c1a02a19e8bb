package module_ext_gen_report;

import com.torvibex.tool.resource.ResourceLoader;

import java.io.InputStream;

/**
 * Resource finder of the report extension.
 */
public final class ModuleResources extends ResourceLoader {

    /**
     * Constructor.
     */
    public ModuleResources() {
        super("ext_gen_report");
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
     * @return The image resource stream
     */
    public final InputStream getImageResource(String name) {
        return getResourceAsStream("/resources_ext_gen_report/image/" + name);
    }
}
