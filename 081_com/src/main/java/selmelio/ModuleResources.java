/*
 * Loads this module's resources by classpath path relative to its own class, with images looked up
 * under the module's image resource folder.
 */
package selmelio;

import com.torvibex.tool.resource.ResourceLoader;

import java.io.InputStream;

public final class ModuleResources extends ResourceLoader {
    public ModuleResources() {
        super("ext_ind_image_coverage");
    }

    public InputStream getResourceAsStream(String path) {
        return this.getClass().getResourceAsStream(path);
    }

    public InputStream getImageResource(String name) {
        return this.getResourceAsStream("/resources_ext_ind_image_coverage/image/" + name);
    }
}
