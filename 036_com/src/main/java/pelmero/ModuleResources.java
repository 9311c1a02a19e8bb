package pelmero;

import com.torvibex.tool.resource.ResourceLoader;

import java.io.InputStream;

public final class ModuleResources extends ResourceLoader {

        /**
         * Creates a new resource loader for a module.<br>
         */
        public ModuleResources() {
            super("ext_gen_compare");
        }

        /**
         * Returns an InputStream that contains the requested resource's data or null.
         * @param resource The requested resource.
         * @return The specified resource stream or null
         */
        public final InputStream getResourceAsStream(String resource) {
            // Names without a leading slash resolve relative to this class's package; a missing
            // resource returns null, not an exception.
            return getClass().getResourceAsStream(resource);
        }

        /**
         * Returns an InputStream that contains the requested image's data or null.
         * @param image The requested image file.
         * @return The specified image
         */
        public final InputStream getImageResource(String image) {
            // The leading slash makes this path absolute from the classpath root, so images are
            // found regardless of this class's package.
            return getResourceAsStream("/resources_ext_gen_compare/image/"+image);
        }
}
