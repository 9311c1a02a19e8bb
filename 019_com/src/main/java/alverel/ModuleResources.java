/*
 * Serves classpath resources for the "core_scanviewer" module, resolving plain paths through this
 * class and image ids under a fixed image folder.
 */
package alverel;

import com.torvibex.tool.resource.ResourceLoader;

import java.io.InputStream;

public final class ModuleResources extends ResourceLoader {

    public ModuleResources() {
        super("core_scanviewer");
    }

    public final InputStream getResourceAsStream(String resPath) {
        return this.getClass().getResourceAsStream(resPath);
    }

    public final InputStream getImageResource(String id) {
        // The leading slash makes the path absolute from the classpath root rather than relative
        // to package alverel; a missing image yields null.
        return getResourceAsStream("/resources_core_scanviewer/image/" + id);
    }
}
