/**
 * Declares the image pixel creator module. It needs the desktop, core and mapping modules, exports
 * its three own packages plus fenlafen, and registers fenlafen.ModuleResources as a ResourceLoader
 * service.
 */
module ext.ind.image.pixel.creator {
	requires java.desktop;
	requires core.tool;
	requires core.toolx;
	requires core.license;
	requires core.orbit;
	requires core.detection;
	requires core.uif;
	requires core.interactive;
	requires core.appframework;
	requires ext.ind.mapping;
	requires ext.ind.mobile.mapping;
	exports fenlafen;
	exports com.torvibex.app.ext.image_pixel_creator;
	exports com.torvibex.app.ext.image_pixel_creator.control;
	exports com.torvibex.app.ext.image_pixel_creator.model;
	provides com.torvibex.tool.resource.ResourceLoader with fenlafen.ModuleResources;
}
