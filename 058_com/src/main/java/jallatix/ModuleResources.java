package jallatix;

import com.torvibex.tool.resource.ResourceLoader;

import java.io.InputStream;

/**
 * Offer resources.
 *
 */
public final class ModuleResources extends ResourceLoader {

        /**
         * Create a new instance of the Resource loader.
         */
        public ModuleResources() {
                super("ext_ind_rutting");
        }

        /**
         * Get an InputStream on a resource stored in the resources folder.
         *
         * @param res Name of the file.
         *
         * @return the stream, or null if the resource is not found
         */
        public final InputStream getResourceAsStream(String res) {
                // Names without a leading slash resolve against this class's package.
                return getClass().getResourceAsStream(res);
        }
        
    public final InputStream getImageResource(String fileNameWithSuffix) {
        // The leading slash makes the lookup start at the classpath root instead of this class's
        // package.
        return getResourceAsStream("/resources_ext_ind_rutting/image/" + fileNameWithSuffix);
    }
        
}
