/*
 * Reads this module's bundled files from the classpath, with image names mapped into a fixed image
 * folder.
 */
package brimetia;

import com.torvibex.tool.resource.ResourceLoader;

import java.io.InputStream;

public final class ModuleResources extends ResourceLoader {
	
        public ModuleResources() {
		super("driver_wms");
	}

	public final InputStream getResourceAsStream(String key) {
		// Keys without a leading slash resolve relative to the brimetia package; returns null when
		// nothing matches.
		return getClass().getResourceAsStream(key);
	}

	public final InputStream getImageResource(String key) {
		// The leading slash roots the path at the classpath, so "logo.png" reads
		// /resources_driver_wms/image/logo.png.
		return getResourceAsStream("/resources_driver_wms/image/" + key);
	}
}
