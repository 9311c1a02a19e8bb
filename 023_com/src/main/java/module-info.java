/**
 * Turns off the compiler's "module" lint warnings for this declaration only.
 */
@SuppressWarnings("module")
module ext.ind.obliques {
	
	// Needed for the AWT imaging types (Graphics2D, BufferedImage, AffineTransform) that
	// SnapshotAction renders snapshots with.
	requires java.desktop;
	
	/** **************	Tools		************** **/
	requires core.tool;
	/** *************	Tools / X		************* **/
	requires core.toolx;
	/** *************	License			************* **/
	requires core.license;
	/** *************	Orbit	************* **/
	requires core.orbit;
	/** **************	UIF			************** **/
	requires core.uif;
	/** **************	Appframework **************/
	requires core.appframework;
	/** **************	Appservices	************** **/
	requires core.appservices;
	
	/** ***************	Orbit / 3D				************** **/
	requires core.mapping3d;
	
	/** **************	Driver		:: Orbit / X			************** **/
	requires driver.dem;
	requires driver.photo;
	requires tool.photo;
	requires driver.pointcloud;
	requires driver.visionmap;
	requires driver.wms;
	
	/** **************	Extension	:: Edl.framework		************** **/
	requires edl.framework;
	/** **************	Extension	:: Ext.ind.publisher	************** **/
	requires ext.ind.publisher;
	/** **************	Extension	:: Ext.ind.mapping		************** **/
	requires ext.ind.mapping;
	
	/** *************	Module	:: Ext.ind.obliques								********** **/
	exports torravan;
	
	/** **************	Module	:: Extension	********************* **/
	exports com.torvibex.app.ext.oblique;
	
	/** **************	Module	:: Extension	:: Client :: Action					********************* **/
	exports com.torvibex.app.ext.oblique.client.action;
	
	/** **************	Module	:: Extension	:: Client :: Display				********************* **/
	exports com.torvibex.app.ext.oblique.client.display;
	
	/** **************	Module	:: Extension	:: Client :: Manager				********************* **/
	exports com.torvibex.app.ext.oblique.client.manager;
	
	/** **************	Module	:: Extension	:: Client :: Util					********************* **/
	exports com.torvibex.app.ext.oblique.client.util;
	
	/** **************	Module	:: Extension	:: DataType							********************* **/
	exports com.torvibex.app.ext.oblique.datatype;
	
	/** **************	Module	:: Extension	:: Function							********************* **/
	exports com.torvibex.app.ext.oblique.function;
	
	/** **************	Module	:: Extension	:: Gesture							********************* **/
	exports com.torvibex.app.ext.oblique.gesture;
	
	/** **************	Module	:: Extension	:: Model							********************* **/
	exports com.torvibex.app.ext.oblique.model;
	
	/** **************	Module	:: Extension	:: Overlay							********************* **/
	exports com.torvibex.app.ext.oblique.overlay;
	
	/** **************	Module	:: Extension	:: Project							********************* **/
	exports com.torvibex.app.ext.oblique.project;
	
	/** **************	Module	:: Extension	:: Project :: Local					********************* **/
	exports com.torvibex.app.ext.oblique.project.local;
	
	/** **************	Module	:: Extension	:: Project :: Local :: Wizard		********************* **/
	exports com.torvibex.app.ext.oblique.project.local.wizard;
	
	/** **************	Module	:: Extension	:: Project :: Wizard				********************* **/
	exports com.torvibex.app.ext.oblique.project.wizard;
	
	/** **************	Module	:: Extension	:: Public							********************* **/
	exports com.torvibex.app.ext.oblique.publics;
	
	/** **************	Module	:: Extension	:: Service							********************* **/
	exports com.torvibex.app.ext.oblique.service;
	
	/** **************	Module	:: Extension	:: Util								********************* **/
	exports com.torvibex.app.ext.oblique.util;
	
	// Registers ModuleResources as a ResourceLoader service, so ServiceLoader lookups find this
	// module's resources. Exporting the package alone does not make them discoverable. The
	// provider class must stay inside this module.
	provides com.torvibex.tool.resource.ResourceLoader with torravan.ModuleResources;
}
