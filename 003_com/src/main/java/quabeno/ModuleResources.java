/*
 * Loads resources for the "tool_pointcloud" module through this class. Image names are resolved
 * under one fixed absolute classpath folder.
 */
package quabeno;

import com.torvibex.tool.resource.ResourceLoader;

import java.io.InputStream;

public final class ModuleResources extends ResourceLoader {
	public ModuleResources() {
		super("tool_pointcloud");
	}

	@Override
	public final InputStream getResourceAsStream(String name) {
		return getClass().getResourceAsStream(name);
	}

	public final InputStream getImageResource(String name) {
		return getResourceAsStream("/resources_tool_pointcloud/image/" + name);
	}
}
