/*
 * Opens classpath resources through this class, with image names resolved under a fixed image
 * folder; the parent loader receives a module key.
 */
package torrotro;

import com.torvibex.tool.resource.ResourceLoader;

import java.io.InputStream;

public final class ModuleResources extends ResourceLoader {
    public ModuleResources() {
        super("ext_ind_ghost_cleaning");
    }

    public final InputStream getResourceAsStream(final String name){
        return this.getClass().getResourceAsStream(name);
    }
    public final InputStream getImageResource(final String name){
        // A name like logo.png resolves to /resources_ext_ind_ghost_cleaning/image/logo.png, and
        // the leading slash makes the lookup absolute rather than package-relative.
        return getResourceAsStream("/resources_ext_ind_ghost_cleaning/image/"+name);
    }

}
