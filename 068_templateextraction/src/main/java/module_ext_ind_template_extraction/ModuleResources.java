package module_ext_ind_template_extraction;

import com.torvibex.tool.resource.ResourceLoader;

import java.io.InputStream;

/**
 * Resource loader of the ext_ind_template_extraction module.
 */
public final class ModuleResources extends ResourceLoader {

    /**
     * Creates ModuleResources for the "ext_ind_template_extraction" resource bundle.
     */
    public ModuleResources() {
        super("ext_ind_template_extraction");
    }

    /**
     * Return an input stream on the resource 'name'.
     * @param name Name of the resource
     * @return An input stream or null if the file is not found.
     */
    public final InputStream getResourceAsStream(String name) {
        return getClass().getResourceAsStream(name);
    }

    /**
     * Return an input stream on an image.
     * @param name File name of the image
     * @return An input stream or null if the file is not found.
     */
    public final InputStream getImageResource(String name) {
        // The leading slash anchors the path at the classpath root rather than this package.
        return getResourceAsStream("/resources_ext_ind_template_extraction/image/" + name);
    }
}
