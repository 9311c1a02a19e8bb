package ralnenix;

import com.torvibex.tool.resource.ResourceLoader;

import java.io.InputStream;

/**
 * ModuleResources manages the resources for the driver_pointcloud module.
 */
public final class ModuleResources extends ResourceLoader {
    
    public ModuleResources() {
        super("driver_pointcloud");
    }
    
    
    /**
     * Get an InputStream resource targeted by the parameter path
     * @param path Path of the resource
     * @return InputStream object
     */
    public final InputStream getResourceAsStream(final String path){
        // A path without a leading slash resolves inside package ralnenix; a
        // missing resource returns null, not an exception.
        return this.getClass().getResourceAsStream(path);
    }
    
    
    /**Get an InputStream resource targeted by the parameter name of an image resource
     * 
     * @param name of the resource
     * @return inputStream the stream of the resource
     */
    public final InputStream getImageResource(final String name) {
        // The leading slash resolves from the classpath root, whatever this class's package.
        return getResourceAsStream("/resources_driver_pointcloud/image/" + name);
    }
    
}
