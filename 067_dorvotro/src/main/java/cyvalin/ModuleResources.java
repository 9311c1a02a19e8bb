/*
 * Supplies classpath input streams for this module, passing "driver_collada" to the ResourceLoader
 * base and mapping image names into one fixed folder.
 */
package cyvalin;

import com.torvibex.tool.resource.ResourceLoader;

import java.io.InputStream;

public final class ModuleResources extends ResourceLoader {

    public ModuleResources() {
        super("driver_collada");
    }

    final public InputStream getResourceAsStream(String name) {
        return this.getClass().getResourceAsStream(name);
    }

    final public InputStream getImageResource(String name) {
        // The leading slash makes the lookup start at the classpath root, and a missing file
        // yields null.
        return getResourceAsStream("/resources_driver_collada/image/" + name);
    }
}
