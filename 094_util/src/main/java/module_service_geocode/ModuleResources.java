package module_service_geocode;

import com.torvibex.tool.resource.ResourceLoader;

import java.io.InputStream;

/**
 * This loader loads resources from the /resources_service_geocode/ classpath: the geocode
 * services and their sample places.
 */
public final class ModuleResources extends ResourceLoader {

    /**
     * The default constructor that calls the super constructor with the module name
     */
    public ModuleResources() {
        super("service_geocode");
    }

    /**
     * Call it to retrieve a resource from the given classpath path
     */
    public final InputStream getResourceAsStream(String resourcePath) {
        return getClass().getResourceAsStream(resourcePath);
    }

    /**
     * Call it to retrieve resources from the /resources_service_geocode/image path
     */
    public final InputStream getImageResource(String id) {
        return getResourceAsStream("/resources_service_geocode/image/" + id);
    }
}
