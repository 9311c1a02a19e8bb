/*
 * Opens classpath resources for this module as streams, resolving image names inside one fixed
 * folder.
 */
package welvito;

import com.torvibex.tool.resource.ResourceLoader;

import java.io.InputStream;

public final class ModuleResources extends ResourceLoader{
    public ModuleResources(){
        super("ext_ind_slopes");
    }
    public final InputStream getResourceAsStream(String name) {
        // Relative names resolve against this class's package; missing resources give null.
        return this.getClass().getResourceAsStream(name);
    }
    public final InputStream getImageResource(String name) {
        // The leading slash makes "a.png" resolve as "/resources_ext_ind_slopes/image/a.png" from
        // the classpath root.
        return this.getResourceAsStream("/resources_ext_ind_slopes/image/" + name);
    }
}
