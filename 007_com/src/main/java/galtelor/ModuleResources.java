/*
 * Loads resources for the ext_ind_telco module through this class's own loader, with images taken
 * from a fixed folder.
 */
package galtelor;

import com.torvibex.tool.resource.ResourceLoader;

import java.io.InputStream;

public final class ModuleResources
    extends ResourceLoader {
    
    public ModuleResources() {
        super("ext_ind_telco");
    }
    
    // ---------------------------------------------------------------------------
    
    @Override
    public InputStream getResourceAsStream(String name) {
        // Names that start with a slash are resolved from the classpath root.
        return this.getClass().getResourceAsStream(name);
    }

    // ---------------------------------------------------------------------------
        
    public InputStream getImageResource(String name) {
        // For example, the name pin.png resolves to /resources_ext_ind_telco/image/pin.png.
        return this.getResourceAsStream("/resources_ext_ind_telco/image/"+name);
    }
}
