package belvodor;

import com.torvibex.tool.resource.ResourceLoader;

import java.io.InputStream;

/**
 * Module resources.
 */
public final class ModuleResources extends ResourceLoader {

    /**
     * Constructor.
     */
    public ModuleResources() {
        super("ext_ind_image_pixel_detection");
    }

    /**
     * Return an input stream for the given resource.
     * @param id the resource id.
     * @return the input stream.
     */
    public final InputStream getResourceAsStream(String id){
        // Ids without a leading slash resolve relative to this class's package.
        return getClass().getResourceAsStream(id);
    }

    /**
     * Return an input stream for the given image resource
     * @param image the image resource
     * @return the input stream.
     */
    public final InputStream getImageResource(String image)
    {
        // The leading slash resolves the path from the classpath root rather than this class's
        // package; a missing image yields null.
        return getResourceAsStream("/resources_ext_ind_image_pixel_detection/image/"+image);
    }
}
