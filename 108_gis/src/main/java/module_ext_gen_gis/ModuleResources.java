package module_ext_gen_gis;

import com.torvibex.tool.resource.ResourceLoader;

import java.io.InputStream;

/**
 * Extension resource loader of the gis module.
 */
public final class ModuleResources extends ResourceLoader {

    /**
     * Creates ModuleResources for the "ext_gen_gis" resource bundle.
     */
    public ModuleResources() {
        super("ext_gen_gis");
    }

    @Override
    public final InputStream getResourceAsStream(String resource) {
        return getClass().getResourceAsStream(resource);
    }

    /**
     * @param iconFileName The name of an image of the module.
     * @return The image, or null when the module has none of that name.
     */
    public final InputStream getImageResource(String iconFileName) {
        return this.getResourceAsStream("/resources_ext_gen_gis/image/" + iconFileName);
    }
}
