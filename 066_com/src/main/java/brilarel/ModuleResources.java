/*
 * Opens class-path streams for a module registered with the base loader under a fixed name, and
 * maps image names into one folder.
 */
package brilarel;

import com.torvibex.tool.resource.ResourceLoader;

import java.io.InputStream;

public final class ModuleResources extends ResourceLoader{

    public ModuleResources(){
        super("ext_ind_catalog2");
    }
    
	public final InputStream getResourceAsStream(final String path) {
		return this.getClass().getResourceAsStream(path);
	}
    
	public final InputStream getImageResource(final String name) {
		// The leading slash makes the lookup absolute on the class path, and a missing image
		// returns null.
		return getResourceAsStream("/resources_ext_ind_catalog2/image/" + name);
	}
	

}
