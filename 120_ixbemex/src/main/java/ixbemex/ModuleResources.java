package ixbemex;

import com.torvibex.tool.resource.ResourceLoader;

import java.io.InputStream;

/**
 * Facility to load module resources.
 */
public final class ModuleResources extends ResourceLoader {

    /**
     * Creates the resource loader for this module.
     */
    public ModuleResources() {
        super("core_mapping3d_control");
    }

    /**
     * Loads a resource relative to this class.
     *
     * @param path the location of the stream
     * @return the stream or null if not found
     */
    public final InputStream getResourceAsStream(String path) {
        // Because the class is final, getClass() always resolves paths without a leading slash
        // against this class's package.
        return this.getClass().getResourceAsStream(path);
    }

    /**
     * Gets an image resource.
     *
     * @param name the image file name
     * @return the stream or null if not found
     */
    public final InputStream getImageResource(String name) {
        // The leading slash resolves from the classpath root rather than this class's package, so
        // the name is looked up under the shared image folder.
        return getResourceAsStream("/resources_core_mapping3d_control/image/" + name);
    }
}
