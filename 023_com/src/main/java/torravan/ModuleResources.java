package torravan;

import com.torvibex.tool.resource.ResourceLoader;

import java.io.InputStream;

/**
 * The aim of this class is to give an access to all needed resources
 * of the ext_ind_obliques module
 */
public final class ModuleResources extends ResourceLoader {

    /**
     * Create a new instance of ModuleResources with the
     * bundle id "ext_ind_obliques"
     */
    public ModuleResources() {
        // This bundle id matches the "_ext_ind_obliques" suffix of the resource folder used by
        // getImageResource.
        super("ext_ind_obliques");
    }

    /**
     * Get the InputStream of the given path.
     * Path should begin with /resources[_bundleID].
     * @param path The path to load as stream
     * @return The InputStream of the path or null
     */
    @Override
    public InputStream getResourceAsStream(String path) {
        // A path starting with "/" resolves from the classpath root. A missing resource gives
        // null.
        return getClass().getResourceAsStream(path);
    }

    /**
     * Get the InputStream of an image inside the image folder
     * of the current ResourceBundle: /resources[_bundleID]/image/
     * @param name the name of the resource
     * @return the InputStream or null
     */
    public InputStream getImageResource(String name) {
        // The name is appended without a separator, so it must not start with "/".
        return getResourceAsStream("/resources_ext_ind_obliques/image/"
                + name);
    }
}
