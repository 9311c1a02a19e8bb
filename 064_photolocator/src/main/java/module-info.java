/**
 * Declares the photo locator module. It reads the host's core, UI, license and tool modules, plus
 * metadata.extractor and java.desktop, and exports all of its packages.
 */
module ext.ind.photolocator { 
	requires core.orbit;
	requires core.uif;
	requires core.interactive;
	requires core.tool;
	requires metadata.extractor;    
	requires core.appframework;
	requires core.license;
	requires core.toolx;

	requires java.desktop;

	exports module_ext_ind_photolocator; 
	exports com.torvibex.app.ext.photolocator;
	exports com.torvibex.app.ext.photolocator.dataset;
	exports com.torvibex.app.ext.photolocator.function;
	exports com.torvibex.app.ext.photolocator.interactive;
	exports com.torvibex.app.ext.photolocator.memo;
	exports com.torvibex.app.ext.photolocator.photo;
	exports com.torvibex.app.ext.photolocator.photolist;
	exports com.torvibex.app.ext.photolocator.thumb;
	exports com.torvibex.app.ext.photolocator.util;

	// ModuleResources is offered as a ResourceLoader service, so ServiceLoader lookups can find
	// it.
	provides com.torvibex.tool.resource.ResourceLoader with
		module_ext_ind_photolocator.ModuleResources;
}
