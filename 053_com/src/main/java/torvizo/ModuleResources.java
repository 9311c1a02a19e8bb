package torvizo;

import com.torvibex.tool.resource.ResourceLoader;

import java.io.InputStream;

public final class ModuleResources extends ResourceLoader {

	public ModuleResources() {
		super("core_detection");
	}

	/**
	 * Loads a resource in the image directory (resources_core_detection/image)
	 * 
	 * @param name
	 *            The resource name.
	 * @return The resource stream, or null if it is not found.
	 */
	public final InputStream getImageResource(String name) {
		// The leading slash resolves from the classpath root, not this class's package. The name
		// must include its extension.
		return getResourceAsStream("/resources_core_detection/image/" + name);
	}

	/**
	 * Loads a resource by executing the method getResourceAsStream of its class
	 * getClass().
	 * 
	 * @param name
	 *            The name of the resource (with its extension).
	 * @return The resource stream, or null if it is not found.
	 */
	public final InputStream getResourceAsStream(String name) {
		// The class is final, so getClass() is always ModuleResources and its class loader does
		// the lookup.
		return getClass().getResourceAsStream(name);
	}
}
