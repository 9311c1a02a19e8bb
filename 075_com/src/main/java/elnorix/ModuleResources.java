/*
 * Loads the line of sight extension's resources from the classpath, with images taken from a fixed
 * image folder.
 */
package elnorix;

import com.torvibex.tool.resource.ResourceLoader;

import java.io.InputStream;

public final class ModuleResources extends ResourceLoader {
	public ModuleResources() {
		super("ext_ind_line_of_sight");
	}

	public final InputStream getResourceAsStream(final String fileName) {
		return this.getClass().getResourceAsStream(fileName);
	}

	public final InputStream getImageResource(final String fileName) {
		// The leading slash makes the lookup absolute from the classpath root rather than relative
		// to this class's package.
		return this.getResourceAsStream("/resources_ext_ind_line_of_sight/image/" + fileName);
	}
}
