package module_platform_bentley;

import com.torvibex.tool.resource.ResourceLoader;

import java.io.InputStream;

/**
 * This loader loads resources from the /resources_platform_bentley/ classpath
 *
 */
public final class ModuleResources extends ResourceLoader {

    /**
     * The default constructor that calls the super constructor with the module name
     */
    public ModuleResources() {
          super("platform_bentley");
    }

    /**
     * Call it to retrieve a resource from the given classpath path
     */
    public final InputStream getResourceAsStream(String resourcePath) {
        return getClass().getResourceAsStream(resourcePath);
    }

    /**
     * Call it to retrieve resources from the /resources_platform_bentley/image path
     */
    public final InputStream getImageResource(String id) {
        return getResourceAsStream("/resources_platform_bentley/image/" + id);
    }

}
