/*
 * Resource loader for ext_gen_clustering that resolves streams relative to this class.
 */
package cytelix;

import com.torvibex.tool.resource.ResourceLoader;

import java.io.InputStream;

public final class ModuleResources extends ResourceLoader {

    public ModuleResources() {
        super("ext_gen_clustering");
    }
    public InputStream getResourceAsStream(String string) {
        return getClass().getResourceAsStream(string);
    }

    public InputStream getImageResource(String resource) {
        // Images sit under one fixed folder, so callers pass only the file name.
        return getResourceAsStream("/resources_ext_gen_clustering/image/"+resource);
    }
}
