/*
 * Serves this module's resources as streams by resolving names through its own class, with image
 * names placed under the module's image resource folder, so callers pass only the file name.
 */
package quadafen;

import com.torvibex.tool.resource.ResourceLoader;

import java.io.InputStream;

public final class ModuleResources extends ResourceLoader {

    public ModuleResources() {
        super("ext_gen_printtofile");
    }

    public final InputStream getResourceAsStream(String s) {
        return getClass().getResourceAsStream(s);
    }

    public final InputStream getImageResource(String s) {
        return getResourceAsStream("/resources_ext_gen_printtofile/image/" + s);
    }
}
