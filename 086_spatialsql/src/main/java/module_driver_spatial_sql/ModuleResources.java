package module_driver_spatial_sql;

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
        super("driver_spatial_sql");
    }

    /**
     * Get the {@code InputStream} related to this resource.
     *
     * @param path Path to the resource
     *
     * @return An {@code InputStream}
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
        return getResourceAsStream("/resources_driver_spatial_sql/image/" + name);
    }
}
