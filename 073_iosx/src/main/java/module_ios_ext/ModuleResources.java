package module_ios_ext;

import com.torvibex.tool.resource.ResourceLoader;

import java.io.InputStream;

/**
 * This loader loads resources from the /resources_ios_ext/ classpath
 *
 */
public final class ModuleResources extends ResourceLoader {

    /**
     * The default constructor that calls the super constructor with the module name
     */
    public ModuleResources() {
          super("ios_ext");
    }

    /**
     * Call it to retrieve a resource from the given classpath path
     */
    public final InputStream getResourceAsStream(String resourcePath) {
        return getClass().getResourceAsStream(resourcePath);
    }

    /**
     * Call it to retrieve resources from the /resources_ios_ext/image path
     */
    public final InputStream getImageResource(String id) {
        return getResourceAsStream("/resources_ios_ext/image/" + id);
    }

}
