/**
 * Declares the DGN driver module, its dependencies, exported packages and resource loader.
 */
module driver.dgn {
	requires java.desktop;
	requires core.tool;
	requires core.orbit;
	requires com.sun.jna;
	exports quaravex;
	exports com.torvibex.orbitx.driver.dgn;
	provides com.torvibex.tool.resource.ResourceLoader with quaravex.ModuleResources;
}
