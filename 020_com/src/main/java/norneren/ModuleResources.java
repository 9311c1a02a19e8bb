/*
 * Opens classpath resource streams for the driver_geojson module, resolving image names under one
 * fixed absolute folder.
 */
package norneren;

import com.torvibex.tool.resource.ResourceLoader;

import java.io.InputStream;

public final class ModuleResources extends ResourceLoader{
     public ModuleResources(){
         super("driver_geojson");
     }

    public final InputStream getResourceAsStream(String file) {
        // Names without a leading slash resolve relative to the norneren package, and the result
        // is null when nothing matches.
        return getClass().getResourceAsStream(file);
    }
    /**
     * Get the requested image
     *
     * @param child child
     * @return image
     */
    public final InputStream getImageResource(String child) {
        // The leading slash makes the path absolute, so "a.png" becomes
        // "/resources_driver_geojson/image/a.png".
        return getResourceAsStream("/resources_driver_geojson/image/" + child);
    }
}
