/** 
 * The plug-in extends TorviBex with a set of construction tools
 **/
module ext.gen.constructiontools {
	requires java.base;
	requires java.desktop;
	
	/* orbit */
	requires core.tool;
	requires core.orbit; 

	/* framework */
	requires core.uif;
	requires core.appframework;
	
	/* modules */
	exports module_ext_gen_constructiontools;
	
	// Exports the package holding ExtensionManager and the parallel package whose maker it builds.
	exports com.torvibex.app.ext.constructiontools;
	exports com.torvibex.app.ext.constructiontools.parallel;
	
	/* resources */
	provides com.torvibex.tool.resource.ResourceLoader with module_ext_gen_constructiontools.ModuleResources;
}
