/**
 * Exports the attribute-filter extension and wizard packages, and provides
 * galdetor.ModuleResources as the module's ResourceLoader.
 */
module ext.gen.postprocessquery {
	
	requires java.desktop;
	requires core.tool;
	requires core.orbit;
	requires core.uif;
	requires core.appframework;
	
	exports galdetor;
	exports com.torvibex.app.ext.attributefilter;
	exports com.torvibex.app.ext.attributefilter.wizard; 
	
	provides com.torvibex.tool.resource.ResourceLoader with galdetor.ModuleResources;
}
