package belvavan;

import com.torvibex.tool.resource.ResourceLoader;

import java.io.InputStream;

/**
 * Contour lines module resources.
 */
public final class ModuleResources extends ResourceLoader {

    public ModuleResources() {
        // Identifies this module's resources to ResourceLoader.
        super("ext_ind_contour_lines2");
    }

    /**
     * Load a resource stream relative to this class.
     *
     * @param strResourceName Name of the resource.
     * @return This function returns an input stream.
     */
    public final InputStream getResourceAsStream(String strResourceName) {
        // Names without a leading slash resolve against this class's package. Returns null when
        // nothing is found.
        return getClass().getResourceAsStream(strResourceName);
    }

    public final InputStream getImageResource(String strImageName) {
        // The leading slash makes this path absolute on the classpath, not relative to this
        // package.
        return getResourceAsStream("/resources_ext_ind_contour_lines2/image/" + strImageName);
    }
}
