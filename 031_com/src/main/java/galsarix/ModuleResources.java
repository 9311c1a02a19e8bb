package galsarix;

import com.torvibex.tool.resource.ResourceLoader;

import java.io.InputStream;

/**
 * Provide access to the resources of the module.
 */
public final class ModuleResources extends ResourceLoader {
    public ModuleResources() {
        super("core_uif");
    }

    /**
     * Give an InputStream for the resource whose name is given in parameter.
     * The name is resolved by the class of this loader, as in Class.getResourceAsStream.
     * @param resourceName The name of the resource.
     * @return Return an InputStream on this resource, or null if no resource was found with this name.
     */
    public final InputStream getResourceAsStream(String resourceName) {
        return getClass().getResourceAsStream(resourceName);
    }

    public final InputStream getImageResource(String resourceName) {
        // The leading slash makes the path absolute from the classpath root; without it,
        // Class.getResourceAsStream would resolve it under the galsarix package.
        return getResourceAsStream("/resources_core_uif/image/"+resourceName);
    }
}
