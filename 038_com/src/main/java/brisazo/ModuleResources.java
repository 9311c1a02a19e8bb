package brisazo;

import com.torvibex.tool.resource.ResourceLoader;

import java.io.InputStream;

/**
 * Provides access to the resource directory.
 */
public final class ModuleResources extends ResourceLoader {
    public ModuleResources() {
        super("core_jdsa");
    }

    /**
     * Gets a resource as an {@code InputStream}.
     * @param name The name of the resource to load.
     * @return The named resource, as an {@code InputStream}.
     */
    public final InputStream getResourceAsStream(String name) {
        // Class.getResourceAsStream returns null when nothing matches; a name without a leading
        // slash resolves relative to this class's package.
        return getClass().getResourceAsStream(name);
    }

    /**
     * Gets an image from the module's image folder in the resources.
     * @param name The name of the image to get.
     * @return The image, as an {@code InputStream}.
     */
    public final InputStream getImageResource(String name) {
        // The leading slash makes the path absolute from the classpath root.
        return getResourceAsStream("/resources_core_jdsa/image/" + name);
    }
}
