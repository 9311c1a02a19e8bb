/**
 * Declares the conversion module, its required modules, its exported packages and its resource
 * loader service.
 */
module tool.dataconversion {
	requires java.desktop;
	requires core.tool;
	requires core.orbit;
	
	exports module_tool_dataconversion;
	exports com.torvibex.orbitx.dataconversion;
	exports com.torvibex.orbitx.dataconversion.ext;
	exports com.torvibex.orbitx.dataconversion.util;
	
	// Registers ModuleResources as this module's ResourceLoader service implementation.
	provides com.torvibex.tool.resource.ResourceLoader
	with module_tool_dataconversion.ModuleResources;
				
}
