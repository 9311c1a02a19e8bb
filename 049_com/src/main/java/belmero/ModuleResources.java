package belmero;

import com.torvibex.tool.resource.ResourceLoader;

import java.io.InputStream;

/**
 * Load resources for the asset inventory module.
 */
public final class ModuleResources extends ResourceLoader {

    /**
     * Constructor.
     */
    public ModuleResources() {
        super("ext_ind_asset_inventory");
    }

    /**
     * Access to a resource in the module
     * @param resourcePathAndName Path and name of the resource
     * @return Input stream of the resource
     */
    public final InputStream getResourceAsStream(String resourcePathAndName){
        // Names starting with "/" resolve from the classpath root, others relative to this class's
        // package; a missing resource gives null.
        return ((Object) this).getClass().getResourceAsStream(resourcePathAndName);
    }

    /**
     * Access directly to an image resource of the module
     * @param imageName Name of the image
     * @return InputStream of the image corresponding to the given name.
     */
    public final InputStream getImageResource(String imageName){
        // Absolute path, e.g. "logo.png" opens
        // "/resources_ext_ind_asset_inventory/image/logo.png".
        return getResourceAsStream("/resources_ext_ind_asset_inventory/image/"+imageName);
    }

}
