package module_driver_dem;

import com.torvibex.tool.resource.ResourceLoader;

import java.io.InputStream;

/**
 * This loader loads resources from the /resources_driver_dem/ classpath
 *
 */
public final class ModuleResources extends ResourceLoader {

    /**
     * The default constructor that calls the super constructor with the module name
     */
    public ModuleResources() {
          super("driver_dem");
    }

    /**
     * Call it to retrieve a resource from the given classpath path
     */
    public final InputStream getResourceAsStream(String resourcePath) {
        // Class.getResourceAsStream returns null when nothing is found. A leading "/" resolves
        // from the classpath root, and a path without it resolves relative to this class's
        // package.
        return getClass().getResourceAsStream(resourcePath);
    }

    /**
     * Call it to retrieve resources from the /resources_driver_dem/image path
     */
    public final InputStream getImageResource(String id) {
        // id is appended unchanged. For example, "icon.png" becomes
        // "/resources_driver_dem/image/icon.png".
        return getResourceAsStream("/resources_driver_dem/image/" + id);
    }

}
