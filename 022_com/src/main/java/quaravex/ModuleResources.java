/*
 * Resource loader for the "driver_dgn" module that opens image streams from
 * /resources_driver_dgn/image/ on the class path.
 */
package quaravex;

import com.torvibex.tool.resource.ResourceLoader;

import java.io.InputStream;

//J-

public final class ModuleResources
extends ResourceLoader {

    public ModuleResources() {
        super("driver_dgn");
    }

    
    public final InputStream getImageResource(String image) {
        return this.getResourceAsStream("/resources_driver_dgn/image/" + image);
    }

    
    public final InputStream getResourceAsStream(String resource) {
        // The leading slash resolves from the class path root, and a missing resource yields null.
        return this.getClass().getResourceAsStream(resource);
    }

}

//J+
