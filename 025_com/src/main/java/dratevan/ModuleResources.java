package dratevan;

import com.torvibex.tool.resource.ResourceLoader;

import java.io.InputStream;

/**
 * Resolves static resources of the {@code ext_ind_trajectory} module.
 */
public final class ModuleResources extends ResourceLoader {
        
    /**
     * Creates a loader for the {@code ext_ind_trajectory} module.
     */
    public ModuleResources() {
            super("ext_ind_trajectory");
    }
    
    /**
     * Resolves a resource from the classpath relative to this class.
     *
     * @param path classpath path, absolute when starting with {@code "/"}
     * @return content stream, or {@code null} when the resource is missing
     */
    public final InputStream getResourceAsStream(String path) {
        // The class is final, so getClass() is always ModuleResources and relative paths resolve
        // under the dratevan package.
        return getClass().getResourceAsStream(path);
    }
    
    /**
     * Resolves an image stored under the module's
     * {@code image/} resource folder.
     *
     * @param fileName bare file name (no slash)
     * @return content stream, or {@code null} when the image is missing
     */
    public final InputStream getImageResource(String fileName) {
        // The leading slash makes the path absolute, so no package prefix is added; "a.png"
        // resolves to /resources_ext_ind_trajectory/image/a.png.
        return getResourceAsStream("/resources_ext_ind_trajectory/image/" + fileName);
    }
}
