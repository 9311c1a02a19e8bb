/*
 * Opens classpath resources for the driver_visionmap module, mapping bare image file names into
 * that module's image folder.
 */
package prironia;

import com.torvibex.tool.resource.ResourceLoader;

import java.io.InputStream;

public final class ModuleResources extends ResourceLoader {

    public ModuleResources() {
        super("driver_visionmap");
    }

    public final InputStream getResourceAsStream(String path) {
        // A path starting with a slash resolves from the classpath root; otherwise it resolves
        // relative to this class's package.
        return getClass().getResourceAsStream(path);
    }

    public final InputStream getImageResource(String fileName) {
        return this.getResourceAsStream("/resources_driver_visionmap/image/" + fileName);
    }

}
