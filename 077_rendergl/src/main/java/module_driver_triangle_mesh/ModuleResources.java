package module_driver_triangle_mesh;

import com.torvibex.tool.resource.ResourceLoader;

import java.io.InputStream;

/**
 * This loader loads resources from the /resources_driver_triangle_mesh/ classpath
 *
 */
public final class ModuleResources extends ResourceLoader {

    /**
     * The default constructor that calls the super constructor with the module name
     */
    public ModuleResources() {
          super("driver_triangle_mesh");
    }

    /**
     * Call it to retrieve a resource from the given classpath path
     */
    public final InputStream getResourceAsStream(String resourcePath) {
        // Class.getResourceAsStream returns null when nothing is found.
        return getClass().getResourceAsStream(resourcePath);
    }

    /**
     * Call it to retrieve resources from the /resources_driver_triangle_mesh/image path
     */
    public final InputStream getImageResource(String id) {
        return getResourceAsStream("/resources_driver_triangle_mesh/image/" + id);
    }

}
