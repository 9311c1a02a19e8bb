package cydavo;

import com.torvibex.tool.resource.ResourceLoader;

import java.io.InputStream;

/** Resource loader for the ext_gen_contextshare module. */
public final class ModuleResources extends ResourceLoader {

    /** Creates the loader for the ext_gen_contextshare module. */
    public ModuleResources() {
        super("ext_gen_contextshare");
    }
    /** Load a resource for the given path.
     * @param value path of the resource to load
     * @return an InputStream for the resource, or null if it is not found
     */
    public final InputStream getResourceAsStream(final String value) {
        // A path without a leading slash resolves relative to this class's package,
        // cydavo.
        return this.getClass().getResourceAsStream(value);
    }
    /** Load an image resource from the module's image folder.
     * @param value name of the image to load
     * @return an InputStream for the image, or null if it is not found
     */
    public final InputStream getImageResource(final String value) {
        // The leading slash makes the lookup start from the classpath root, not this package. The
        // value is appended unchanged as the file name.
        return getResourceAsStream("/resources_ext_gen_contextshare/image/" + value);
    }
}
