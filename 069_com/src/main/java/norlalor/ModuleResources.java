/*
 * Gives the rails extension its classpath resources, registering the name "ext_ind_rails" with
 * ResourceLoader. Image lookups prefix a fixed folder path that starts at the classpath root.
 */
package norlalor;

import com.torvibex.tool.resource.ResourceLoader;

import java.io.InputStream;

/**
 * ResourceLoader for the rails extension
 */
public final class ModuleResources  extends ResourceLoader {


    public ModuleResources() {
        super("ext_ind_rails");
    }

    public final InputStream getResourceAsStream(String resourceName) {
        return getClass().getResourceAsStream(resourceName);
    }

    public final InputStream getImageResource(String resourceName){
        return this.getResourceAsStream("/resources_ext_ind_rails/image/"+resourceName);
    }
}
