package module_ext_gen_cloud3dm;

import com.torvibex.tool.resource.ResourceLoader;

import java.io.InputStream;

/** Resource loader for the ext_gen_cloud3dm module. */
public final class ModuleResources extends ResourceLoader {

    /** Creates the loader for the ext_gen_cloud3dm module. */
    public ModuleResources() {
        super("ext_gen_cloud3dm");
    }

    /** Load a resource for the given path.
     * @param value path of the resource to load (relative to this class's package unless it starts with a slash)
     * @return an InputStream for the resource, or null if it is not found
     */
    public final InputStream getResourceAsStream(final String value) {
        return this.getClass().getResourceAsStream(value);
    }

    /** Load an image resource from the module's image folder.
     * @param value name of the image to load
     * @return an InputStream for the image, or null if it is not found
     */
    public final InputStream getImageResource(final String value) {
        return getResourceAsStream("/resources_ext_gen_cloud3dm/image/" + value);
    }
}
