/**
 * Publishes the extension, API and resource packages, and registers ModuleResources as this
 * module's ResourceLoader service.
 */
module ext.gen.workingarea {
	exports mirinex;
	exports com.torvibex.app.ext.workingarea;
	exports com.torvibex.app.ext.workingarea.publics;
	
	provides com.torvibex.tool.resource.ResourceLoader with mirinex.ModuleResources;
	
	// Needed for the AWT and Swing button and event classes.
	requires java.desktop;
	requires core.tool;
	requires core.orbit;
	requires core.uif;
	requires core.appframework;
}
