package fennorio;

import com.torvibex.tool.resource.ResourceLoader;

import java.io.InputStream;

/**
 * Specific resource loader for this module
 */
public final class ModuleResources extends ResourceLoader {

    public ModuleResources() {
        super("tool_dataconvertor");
    }

    /**
     * Get a {@link InputStream} on a resource.
     *
     * @param resource_name resource path
     * @return the loaded inputstream
     */
    public final InputStream getResourceAsStream(final String resource_name) {
        // A name without a leading slash resolves inside this class's package, and a missing
        // resource yields null.
        return this.getClass().getResourceAsStream(resource_name);
    }

    /**
     * Get an image resource of this module
     *
     * @param resource_name image name
     * @return the loaded inputstream
     */
    public final InputStream getImageResource(final String resource_name) {
        // For example, "map.png" becomes /resources_tool_dataconvertor/image/map.png, an absolute
        // classpath path.
        return this.getResourceAsStream(
                "/resources_tool_dataconvertor/image/" + resource_name);
    }
}
