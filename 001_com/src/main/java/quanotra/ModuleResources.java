/*
 * Supplies classpath streams for the core_orbit resources, passing that key to the base loader and
 * placing image lookups under a fixed folder.
 */
package quanotra;

import com.torvibex.tool.resource.ResourceLoader;

import java.io.InputStream;

public final class ModuleResources extends ResourceLoader {
    public ModuleResources() {
        super("core_orbit");
    }
    
        final public InputStream getResourceAsStream(String name){
          // Relative names resolve inside quanotra; returns null when missing.
          return getClass().getResourceAsStream(name);
       }
          
       final public InputStream getImageResource(String name){
          // The leading slash makes this path absolute from the classpath root, so it skips the
          // package-relative lookup.
          return getResourceAsStream("/resources_core_orbit/image/"+name);
       }
    
}
