package melnoto;

import com.torvibex.tool.resource.ResourceLoader;

import java.io.InputStream;

/**
 * Provides resources (e.g. images...) for the module ext_ind_point_cloud_detection.
 */
public final class ModuleResources extends ResourceLoader {

    /**
     * Default constructor for the module ext_ind_point_cloud_detection.
     */
    public ModuleResources() {
        super("ext_ind_point_cloud_detection");
    }

    /**
     * Returns an InputStream on the resource found through this class.
     *
     * @param resourceName Fully qualified name of the resource
     * @return An InputStream or null if no resource was found.
     */
    public final InputStream getResourceAsStream(final String resourceName) {
        // Names that begin with "/" are resolved from the classpath root. Other names are resolved
        // relative to this class's package.
        return this.getClass().getResourceAsStream(resourceName);
    }

    /**
     * Get an image resource.
     *
     * @param imageName Path of the image
     * @return An InputStream on the image.
     */
    public final InputStream getImageResource(final String imageName) {
        // The leading slash makes the path absolute, and the image name is appended unchanged.
        return this.getResourceAsStream(
                "/resources_ext_ind_point_cloud_detection/image/" + imageName);
    }

}
