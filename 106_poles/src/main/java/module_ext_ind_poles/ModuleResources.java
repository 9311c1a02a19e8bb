package module_ext_ind_poles;

import com.torvibex.tool.resource.ResourceLoader;

import java.io.InputStream;

/**
 * Resource finder of the poles extension.
 */
public final class ModuleResources extends ResourceLoader {

    /**
     * Constructor.
     */
    public ModuleResources() {
        super("ext_ind_poles");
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
     * /resources_ext_ind_poles/image/.
     *
     * @param path Name of the image
     * @return An {@code InputStream}, or null if the image is not found
     */
    public final InputStream getImageResource(String path) {
        return getResourceAsStream("/resources_ext_ind_poles/image/" + path);
    }
}
