/*
 * Loads this module's resources from the classpath and registers the name ext_gen_search with
 * ResourceLoader.
 */
package tortebex;

import com.torvibex.tool.resource.ResourceLoader;

import java.io.InputStream;

public final class ModuleResources extends ResourceLoader {
  public ModuleResources() {
    super("ext_gen_search");
  }
  public final InputStream getResourceAsStream(String name) {
    return getClass().getResourceAsStream(name);
  }
  public final InputStream getImageResource(String resName) {
    // The leading slash makes the image path resolve from the classpath root.
    return getResourceAsStream("/resources_ext_gen_search/image/"+resName);
  }
}
