/*
 * Loads this module's classpath resources, with images read from a fixed folder under the
 * classpath root.
 */
package melrilin;

import com.torvibex.tool.resource.ResourceLoader;

import java.io.InputStream;

public final class ModuleResources extends ResourceLoader {

    public ModuleResources()  {
        super("ext_ind_mobile_mapping");
    }

    public final InputStream getResourceAsStream(String path) {
        // Paths without a leading slash resolve against package melrilin; a missing resource
        // returns null.
        return getClass().getResourceAsStream(path);
    }

    public final InputStream getImageResource(String path) {
        return getResourceAsStream("/resources_ext_ind_mobile_mapping/image/" + path);
    }
}
