/*
 * Loads resources of the GPX driver module relative to this class, registered under the driver_gpx
 * name.
 */
package rallanor;

import com.torvibex.tool.resource.ResourceLoader;

import java.io.InputStream;

public final class ModuleResources extends ResourceLoader{

    public ModuleResources(){
        super("driver_gpx");
    }

    @Override
    public final InputStream getResourceAsStream(final String resourceName){
        return getClass().getResourceAsStream(resourceName);
    }

    /**
     * Maps an image name to the module's image folder, e.g. icon.png becomes
     * /resources_driver_gpx/image/icon.png.
     */
    public final InputStream getImageResource(final String resourceName){
        return getResourceAsStream("/resources_driver_gpx/image/" + resourceName);
    }

}
