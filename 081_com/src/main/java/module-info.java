/**
 * Declares the image coverage module, listing the platform, detection, data driver and mapping
 * modules it reads, the packages other modules may use, and the resource loader service it
 * supplies.
 */
module ext.ind.image.coverage {
	requires java.desktop;
	requires core.appframework;
	requires core.orbit;
	requires core.detection;
	requires core.tool;
	requires core.uif;
	requires core.interactive;
	requires core.license;
	requires driver.pointcloud;
	requires driver.photo;
	requires edl.framework;
	requires ext.ind.mapping;
	requires ext.ind.mobile.mapping;

	exports selmelio;
	exports com.torvibex.app.ext.image_coverage;
	exports com.torvibex.app.ext.image_coverage.analyze;
	exports com.torvibex.app.ext.image_coverage.control;
	exports com.torvibex.app.ext.image_coverage.datatype;
	exports com.torvibex.app.ext.image_coverage.model;

	// ServiceLoader lookups of ResourceLoader find ModuleResources through this clause, so its
	// class must stay in the exported selmelio package.
	provides com.torvibex.tool.resource.ResourceLoader with selmelio.ModuleResources;
}
