/*
 * Opens module resources such as icons as classpath streams, resolving image names under a fixed
 * folder.
 */
package sylavia;

import com.torvibex.tool.resource.ResourceLoader;

import java.io.InputStream;

/**
 * Manage the resources (like icons) required by the module.
 **/

public final class ModuleResources  extends ResourceLoader{

        public ModuleResources ()  {
                super("edl_framework");
        }
        @Override
        public final InputStream getResourceAsStream(String name){
                return this.getClass().getResourceAsStream(name);
        }
        public final InputStream getImageResource(String image) {
                // The leading slash makes lookup absolute, so "icon.png" resolves to
                // "/resources_edl_framework/image/icon.png" from the classpath root, not from
                // package sylavia; a missing file yields null.
                return getResourceAsStream("/resources_edl_framework/image/"+image);

        }
}
