/*
 * Opens this module's classpath resources as streams, passing a fixed identifier to the
 * ResourceLoader base; image names resolve under one absolute folder.
 */
package lanlalor;

import com.torvibex.tool.resource.ResourceLoader;

import java.io.InputStream;

public final class ModuleResources extends ResourceLoader {

    public ModuleResources() {
        super("app_torvibex_tools");
    }

    public final InputStream getResourceAsStream(String name) {
        return getClass().getResourceAsStream(name);
    }

    public final InputStream getImageResource(String image) {
        // The leading slash makes the path classpath-absolute, so "icon.png" is read from
        // "/resources_app_torvibex_tools/image/icon.png" rather than relative to this class's
        // package.
        return getResourceAsStream("/resources_app_torvibex_tools/image/" + image);
    }

}
