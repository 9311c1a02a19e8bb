package velrevel2;

import com.torvibex.tool.resource.ResourceLoader;

import java.io.InputStream;

/**
 * Gives access to the resources of the ext_ind_publisher2 module.
 */
public final class ModuleResources extends ResourceLoader {
    /**
     * Construct the resources for the module velrevel2.
     */
    public ModuleResources() {
        super("ext_ind_publisher2");
    }

    public final InputStream getResourceAsStream(final String s) {
        // A path starting with "/" is resolved from the classpath root; a relative path resolves
        // against this class's package. Returns null when the resource is missing.
        return this.getClass().getResourceAsStream(s);
    }

    /**
     * Return the image resources on the jar file.
     * @param s Path to image resource
     * @return InputStream instance
     */
    public final InputStream getImageResource(final String s) {
        // "icon.png" is looked up as "/resources_ext_ind_publisher2/image/icon.png".
        return this.getResourceAsStream("/resources_ext_ind_publisher2/image/" + s);
    }
}
