package module_ext_ind_softcopy;

import com.torvibex.tool.resource.ResourceLoader;

import java.io.InputStream;

/**
 * Offer the resources of the softcopy extension.
 */
public final class ModuleResources extends ResourceLoader {

    /**
     * Create a new instance of the resource loader.
     */
    public ModuleResources() {
        super("ext_ind_softcopy");
    }

    /**
     * Get an InputStream on a resource stored in the resources folder.
     *
     * @param res Name of the file.
     * @return the stream, or null if the resource is not found
     */
    public final InputStream getResourceAsStream(String res) {
        return getClass().getResourceAsStream(res);
    }

    /**
     * Get an InputStream on an image of the extension.
     *
     * @param fileNameWithSuffix Name of the image file.
     * @return the stream, or null if the image is not found
     */
    public final InputStream getImageResource(String fileNameWithSuffix) {
        return getResourceAsStream("/resources_ext_ind_softcopy/image/" + fileNameWithSuffix);
    }
}
