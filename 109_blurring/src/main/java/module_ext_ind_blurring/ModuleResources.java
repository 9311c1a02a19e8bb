package module_ext_ind_blurring;

import com.torvibex.tool.resource.ResourceLoader;

import java.io.InputStream;

/**
 * Extension resource loader of the blur registration.
 */
public final class ModuleResources extends ResourceLoader {

    /**
     * Creates ModuleResources for the "ext_ind_blurring" resource bundle.
     */
    public ModuleResources() {
        super("ext_ind_blurring");
    }

    @Override
    public final InputStream getResourceAsStream(String resource) {
        return getClass().getResourceAsStream(resource);
    }

    /**
     * @param iconFileName The name of an image of the module.
     * @return The image, or null when the module has none of that name.
     */
    @Override
    public final InputStream getImageResource(String iconFileName) {
        return this.getResourceAsStream("/resources_ext_ind_blurring/image/" + iconFileName);
    }
}
