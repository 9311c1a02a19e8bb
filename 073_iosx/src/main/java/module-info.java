/**
 * Declares the ios.ext module, which reads the server, tool and service modules it builds on,
 * exports its operation packages, and offers a resource loader as a service.
 */
module ios.ext
{
	requires java.desktop;
	requires java.sql;
	// Being static, this module must be present at compile time but is optional at run time.
	requires static flagstone.transform;
	requires core.tool;
	requires core.toolx;
	requires core.license;
	requires core.orbit;
	requires core.appservices;
	requires driver.wms;
	requires eos.client;
	requires eos.server;
	requires ios.server;

	exports module_ios_ext;
	exports com.torvibex.orbitx.server.iosx.admin;
	exports com.torvibex.orbitx.server.iosx.flash;
	exports com.torvibex.orbitx.server.iosx.webserver;
	exports com.torvibex.orbitx.server.iosx.wms;
	exports com.torvibex.orbitx.server.iosx.wms.v1_1_1;
	exports com.torvibex.orbitx.server.iosx.xml;
	exports com.torvibex.orbitx.server.iosx.xml.operation;

	// Lets ServiceLoader find ModuleResources as a ResourceLoader implementation.
	provides com.torvibex.tool.resource.ResourceLoader with module_ios_ext.ModuleResources;
}
