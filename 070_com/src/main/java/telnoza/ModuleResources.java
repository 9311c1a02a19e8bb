package telnoza;

import com.torvibex.tool.resource.ResourceLoader;

import java.io.InputStream;

/** 
 * This class load resources from resources_ext_ind_reflectors folder
 * 
 */

public final class ModuleResources extends ResourceLoader{
    
    public ModuleResources(){
        
        super("ext_ind_reflectors");
        
    }
    
    
    /**
     * @param resource
     *      The name of the resource
     * @return
     *      The resource as InputStream
     */
    public final InputStream getResourceAsStream(String resource) {
        // A name without a leading slash resolves relative to this class's package. The result is
        // null when the resource is not found.
        return getClass().getResourceAsStream(resource);
    }
    
    
    
    /**
     * @param iconName
     *      The name of the image
     * @return
     *      The resource corresponding to the image
     */
    public final InputStream getImageResource(String iconName) {
        // The leading slash makes the path absolute on the classpath, independent of this class's
        // package.
        return getResourceAsStream("/resources_ext_ind_reflectors/image/" + iconName);
    }
    
}
