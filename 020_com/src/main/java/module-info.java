/**
 * The GeoJSON toolbox exposes a driver for the GeoJSON resource format.
 */
module driver.geojson
 {
	//
	// Dependencies.
	//

	requires java.desktop;
	requires core.tool;
	requires core.orbit;

	//
	// Exports.
	//

	exports norneren;

	// Both packages are exported: the GeoJSON model classes and the driver that builds on them.
	exports com.torvibex.orbitx.geojson;
	exports com.torvibex.orbitx.driver.geojson;

	//
	// Services.
	//

	provides com.torvibex.tool.resource.ResourceLoader with norneren.ModuleResources;

 }
