/**
 * Declares the contour-lines extension module, the framework, detection, license and point cloud
 * modules it needs, and the packages it exports to other modules.
 */
module ext.ind.contour.lines2
{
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

	exports belvavan;
	exports com.torvibex.app.ext.contour_lines2;
	exports com.torvibex.app.ext.contour_lines2.analyze;
	exports com.torvibex.app.ext.contour_lines2.control;
	exports com.torvibex.app.ext.contour_lines2.datatype;
	exports com.torvibex.app.ext.contour_lines2.model;
	
	// ServiceLoader lookups of ResourceLoader can find belvavan.ModuleResources in this module.
	provides com.torvibex.tool.resource.ResourceLoader with belvavan.ModuleResources;
}
