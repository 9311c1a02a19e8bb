/*
 * Reads this module's resources from the classpath, where each image name is appended to a fixed
 * image folder and opened through getResourceAsStream.
 */
package teltenia;

import com.torvibex.tool.resource.ResourceLoader;

import java.io.InputStream;

/**
 * Loads the resources related to the module.
 */
public final class ModuleResources extends ResourceLoader {

    public ModuleResources(){
        super("ext_ind_point_cloud_change");
    }

    public final InputStream getResourceAsStream(String path){
        // A leading slash makes the path absolute from the classpath root instead of relative to
        // this class's package.
        return this.getClass().getResourceAsStream(path);
    }

    public final InputStream getImageResource(String name){
            return getResourceAsStream("/resources_ext_ind_point_cloud_change/image/" + name);
    }

}
