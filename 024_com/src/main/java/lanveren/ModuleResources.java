package lanveren;

import com.torvibex.tool.resource.ResourceLoader;

import java.io.InputStream;

/**
 * Resources of the ind_mask_creator module.
 *
 */
public final class ModuleResources extends ResourceLoader{
    public ModuleResources() {
        super("ind_mask_creator");
    }

    /**
     * Get the resource as a stream
     * @param name The resource name
     * @return An InputStream handler.
     */
    public final InputStream getResourceAsStream(String name) {
        // Names without a leading slash resolve relative to this package; null when nothing is
        // found.
        return getClass().getResourceAsStream(name);
    }
    public final InputStream getImageResource(String name){
        // The leading slash resolves from the classpath root, not this class's package.
        return getResourceAsStream("/resources_ind_mask_creator/image/"+name);
    }
}
