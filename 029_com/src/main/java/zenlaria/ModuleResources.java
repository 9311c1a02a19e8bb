package zenlaria;

import com.torvibex.tool.resource.ResourceLoader;

import java.io.InputStream;

public final class ModuleResources extends ResourceLoader {

    /**
     * Creates a resource manager for this module. 
     */
    public ModuleResources() {
        super("driver_kml");
    }
    
    /**
     * Get a resource from this module. 
     * @param path The path of the resource on the classpath. 
     */
    public final InputStream getResourceAsStream(String path) { 
        // Paths without a leading slash resolve against this class's package.
        return this.getClass().getResourceAsStream(path);
    }

    /**
     * Get an image resource from this module.
     * @param name The name of the image resource.
     */
    public final InputStream getImageResource(String name) {
        // The leading slash resolves from the classpath root, not the zenlaria package; a
        // missing image returns null.
        return getResourceAsStream("/resources_driver_kml/image/" + name);
    }
    
}
