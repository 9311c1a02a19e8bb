package tordetra;

import com.torvibex.tool.resource.ResourceLoader;

import java.io.InputStream;

/**
 * This {@link ResourceLoader} loads the resources of the ext_ind_imagev module.
 */
public final class ModuleResources extends ResourceLoader {
    public ModuleResources() {
        super("ext_ind_imagev");
    }

    /**
     * Opens a resource relative to this class.
     * @param path The path of the resource
     * @return the stream of the resource, or null if it is not found
     */
    public final InputStream getResourceAsStream(String path) {
        // A path without a leading slash is looked up under the tordetra package
        // directory.
        return getClass().getResourceAsStream(path);
    }

    /**
     * This method returns the stream of an image of this module.
     * @param imageName The file name of the image
     * @return the stream of the requested image, or null if it is not found
     */
    public final InputStream getImageResource(String imageName) {
        // The leading slash makes the lookup start at the classpath root rather than in this
        // class's package directory.
        return this.getResourceAsStream("/resources_ext_ind_imagev/image/" + imageName);
    }
}
