package garverio;

import com.torvibex.tool.resource.ResourceLoader;

import java.io.InputStream;

/**
 * This class is used to get the resources (here images) of the module.
 */
public final class ModuleResources extends ResourceLoader {

    /**
     * Constructs a new empty ModuleResources.
     */
    public ModuleResources(){
        super("ext_ind_search_location");
    }

    /**
     * Gets an input stream to the specified resource.
     *
     * @param path The resource's path.
     * @return A stream on the specified resource.
     */
    public final InputStream getResourceAsStream(String path){
        // Returns null when no resource exists at the path.
        return getClass().getResourceAsStream(path);
    }

    /**
     * Returns an image resource.
     *
     * @param resourceName The image name.
     * @return A stream on the specified image.
     */

    public final InputStream getImageResource(String resourceName) {
        // The leading slash resolves the path from the classpath root instead of this class's
        // package, so resourceName should have no leading slash.
        return getResourceAsStream("/resources_ext_ind_search_location/image/" + resourceName);
    }
}
