/*
 * Opens classpath resources through this class, turning image file names into absolute paths under
 * one fixed folder.
 */
package galdetor;

import com.torvibex.tool.resource.ResourceLoader;

import java.io.InputStream;

public final class ModuleResources extends ResourceLoader {

    public ModuleResources() {
        super("ext_gen_postprocessquery");
    }

    public final InputStream getResourceAsStream(String str) {
        // Class.getResourceAsStream returns null when nothing matches, and a path without a
        // leading slash resolves relative to this class's package.
        return getClass().getResourceAsStream(str);
    }

    public final InputStream getImageResource(String filename) {
        // The leading slash makes the lookup absolute: "logo.png" becomes
        // "/resources_ext_gen_postprocessquery/image/logo.png".
        return getResourceAsStream("/resources_ext_gen_postprocessquery/image/" + filename);
    }
}
