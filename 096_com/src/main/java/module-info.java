/**
 * Declares the search extension module, which depends on the desktop and framework modules,
 * exports its search and query packages, and registers a resource loader service.
 */
module ext.gen.search {

	// Needed because the query panels build their tables, popup menus and layout with Swing and
	// AWT classes.
	requires java.desktop;

	// framework dependencies
	requires core.tool;
	requires core.orbit;
	requires core.uif;
	
	requires core.appframework;
	requires  edl.framework;

	// -- Exported packages
	exports tortebex;
	exports com.torvibex.app.ext.search;
	exports com.torvibex.app.ext.search.publics;
	exports com.torvibex.app.ext.search.query;
	exports com.torvibex.app.ext.search.query.label;

	// -- Provided interfaces
	provides com.torvibex.tool.resource.ResourceLoader with
		tortebex.ModuleResources;

}
