/**
 * Declares the template 2D extension module: it requires the desktop, framework, detection,
 * point-cloud and mapping modules, exports its own packages, and offers one resource loader
 * service.
 */
module ext.ind.template2d {

	requires java.desktop;

	requires core.appframework;
	requires core.orbit;
	requires core.detection;
	requires core.tool;
	requires core.uif;
	requires core.interactive;

	requires core.license;

	requires driver.pointcloud;
	requires edl.framework;
	requires ext.ind.mapping;
	requires ext.ind.mobile.mapping;

	exports nordezo;
	exports com.torvibex.app.ext.template2d;
	exports com.torvibex.app.ext.template2d.analyze;
	exports com.torvibex.app.ext.template2d.control;
	exports com.torvibex.app.ext.template2d.datatype;
	exports com.torvibex.app.ext.template2d.model;

	// Registers nordezo.ModuleResources as this module's ResourceLoader implementation, so
	// ServiceLoader lookups of ResourceLoader can find it.
	provides com.torvibex.tool.resource.ResourceLoader with nordezo.ModuleResources;

}
