/*
 * Resolves classpath resources through this class, with images read from a fixed folder, and
 * passes a fixed key to the superclass.
 */
package solvivan;

import com.torvibex.tool.resource.ResourceLoader;

import java.io.InputStream;

public final class ModuleResources
extends ResourceLoader {

    public ModuleResources() {
        super("core_admservices");
    }

    public final InputStream getResourceAsStream(String path) {
        return this.getClass().getResourceAsStream(path);
    }

    public final InputStream getImageResource(String imageName) {
        // The name is appended as is, so "logo.png" resolves to
        // "/resources_core_admservices/image/logo.png" from the classpath root.
        return this.getResourceAsStream("/resources_core_admservices/image/" + imageName);
    }
}
