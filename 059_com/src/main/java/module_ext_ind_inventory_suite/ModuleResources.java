package module_ext_ind_inventory_suite;

import com.torvibex.tool.resource.ResourceLoader;

import java.io.InputStream;

/**
 * Resource loader of the inventory suite extension.
 */
public final class ModuleResources extends ResourceLoader {

    /**
     * Creates ModuleResources for the "ext_ind_inventory_suite" resource bundle.
     */
    public ModuleResources() {
        super("ext_ind_inventory_suite");
    }

    /**
     * @param resource a class-path resource
     * @return its stream, or null when absent
     */
    public final InputStream getResourceAsStream(String resource) {
        return ((Object) this).getClass().getResourceAsStream(resource);
    }

    /**
     * @param iconFileName the file name of an icon
     * @return its stream, or null when absent
     */
    public final InputStream getImageResource(String iconFileName) {
        return this.getResourceAsStream("/resources_ext_ind_inventory_suite/image/" + iconFileName);
    }
}
