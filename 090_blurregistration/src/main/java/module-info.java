/**
 * Declares the blur-registration module: it exports the extension package and a resources package,
 * requires the desktop and framework modules, and provides a ResourceLoader.
 */
module ext.ind.blur.registration {
	exports module_ext_ind_blur_registration;
	exports com.torvibex.app.ext.blur_registration;
	requires java.desktop;
	requires core.appframework;
	requires core.uif;
	requires core.scanviewer;
	requires core.orbit;
	requires core.tool;
	requires ext.ind.mobile.mapping;
	requires ext.ind.publisher;
	provides com.torvibex.tool.resource.ResourceLoader with module_ext_ind_blur_registration.ModuleResources;
}
