package module_ext_ind_post_collection_calibration;

import com.torvibex.tool.resource.ResourceLoader;

import java.io.InputStream;

/**
 * Access to the resources of the post collection calibration module.
 */
public final class ModuleResources extends ResourceLoader {

    /**
     * Main constructor.
     */
    public ModuleResources() {
        super("ext_ind_post_collection_calibration");
    }

    /**
     * Get an InputStream on a resource of this module.
     *
     * @param resourceName name of the resource (relative to this class's package without a leading slash)
     * @return the stream, or null when the resource is missing
     */
    public final InputStream getResourceAsStream(String resourceName) {
        return getClass().getResourceAsStream(resourceName);
    }

    /**
     * Get an InputStream on an image of this module.
     *
     * @param imageName image name
     * @return the stream, or null when the image is missing
     */
    public final InputStream getImageResource(String imageName) {
        return getResourceAsStream("/resources_ext_ind_post_collection_calibration/image/" + imageName);
    }
}
