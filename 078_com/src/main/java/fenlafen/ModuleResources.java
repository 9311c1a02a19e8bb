/*
 * Opens classpath resources through this class's loader, and resolves image names under one fixed
 * absolute image folder.
 */
package fenlafen;

import com.torvibex.tool.resource.ResourceLoader;

import java.io.InputStream;

/**
 * Allows to load resources from the package.
 */
public final class ModuleResources extends ResourceLoader {

	public ModuleResources() {
		super("ind_image_pixel_creator");
	}

	public final InputStream getResourceAsStream(final String resourcePath) {
		// Paths without a leading slash resolve relative to this package; a missing resource
		// yields null.
		return getClass().getResourceAsStream(resourcePath);
	}

	public final InputStream getImageResource(final String imageName) {
		// For example, "logo.png" becomes "/resources_ind_image_pixel_creator/image/logo.png".
		return getResourceAsStream("/resources_ind_image_pixel_creator/image/" + imageName);
	}
}
