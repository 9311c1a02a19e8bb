/*
 * Loads this driver module's classpath resources, and finds images by name in a fixed image
 * folder.
 */
package jalrania;

import com.torvibex.tool.resource.ResourceLoader;

import java.io.InputStream;

/**
 * Resource loader for the ArcGeodatabase driver module.
 */

public final class ModuleResources extends ResourceLoader {
    public ModuleResources() {
        super("driver_arcgeodatabase");
    }

    public final InputStream getResourceAsStream(String path) {
        return getClass().getResourceAsStream(path);
    }

    public final InputStream getImageResource(String imageName) {
        // The leading slash makes the path start at the classpath root rather than the jalrania
        // package, so "a.png" looks up "/resources_driver_arcgeodatabase/image/a.png".
        return getResourceAsStream("/resources_driver_arcgeodatabase/image/" + imageName);
    }
}
