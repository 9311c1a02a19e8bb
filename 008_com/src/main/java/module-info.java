/**
 * Declares the named module for this component: the modules it reads at compile and run time, the
 * packages it makes visible to other modules through exports, and one service implementation it
 * registers. Other modules can reach only the packages exported here; any package left out stays
 * internal to this module.
 */
module ext.ind.mobile.mapping {
	// java.desktop is the platform module that holds AWT and Swing.
	requires java.desktop;
	requires metadata.extractor;
	// Each required module must be present when the module graph is resolved, or this module fails
	// to load.
	requires core.tool;
	requires core.toolx;
	requires core.license;
	requires core.script;
	requires core.orbit;
	requires core.detection;
	requires core.uif;
	requires core.interactive;
	requires core.appframework;
	requires core.appservices;
	requires core.mapping3d;
	requires core.scanviewer;
	requires core.imagetools;
	requires driver.standard;
	requires driver.wms;
	requires driver.dem;
	requires driver.gltf;
	requires driver.pointcloud;
	requires driver.photo;
	requires tool.photo;
	requires driver.triangle.mesh;
	requires eos.client;
	requires eos.server;
	requires edl.framework;
	// Other ext.ind extension modules are read directly, so their exported packages must be on the
	// module path when this module is resolved.
	requires ext.ind.photolocator;
	requires ext.ind.backdrop;
	requires ext.ind.publisher;
	requires ext.ind.mapping;
	/* 
	 *   Loaders
	 */
	exports melrilin;
	// Registers melrilin.ModuleResources as a provider of the ResourceLoader service, so a
	// ServiceLoader lookup for ResourceLoader can find it; that class must be assignable to
	// ResourceLoader and have either a public no-argument constructor or a public static provider
	// method.
	provides com.torvibex.tool.resource.ResourceLoader with melrilin.ModuleResources;
	// Exporting the root package makes LicenseRestriction and its Task enum visible to other
	// modules.
	exports com.torvibex.app.ext.panorama;
	exports com.torvibex.app.ext.panorama.client;
	exports com.torvibex.app.ext.panorama.client.action;
	exports com.torvibex.app.ext.panorama.client.image;
	exports com.torvibex.app.ext.panorama.client.overlay;
	exports com.torvibex.app.ext.panorama.client.util;
	exports com.torvibex.app.ext.panorama.datatype;
	exports com.torvibex.app.ext.panorama.geom;
	exports com.torvibex.app.ext.panorama.project;
	exports com.torvibex.app.ext.panorama.project.group;
	exports com.torvibex.app.ext.panorama.project.local;
	exports com.torvibex.app.ext.panorama.project.local.wizard;
	exports com.torvibex.app.ext.panorama.project.online;
	exports com.torvibex.app.ext.panorama.project.online.agiv;
	exports com.torvibex.app.ext.panorama.project.online.cyclomedia;
	exports com.torvibex.app.ext.panorama.project.online.earthmine;
	exports com.torvibex.app.ext.panorama.project.online.google;
	exports com.torvibex.app.ext.panorama.project.online.orbit;
	exports com.torvibex.app.ext.panorama.project.online.wizard;
	exports com.torvibex.app.ext.panorama.project.wizard;
	exports com.torvibex.app.ext.panorama.publics;
	exports com.torvibex.app.ext.panorama.script;
	exports com.torvibex.app.ext.panorama.script.natives.industry.mobilemapping;
	exports com.torvibex.app.ext.panorama.service;
	exports com.torvibex.app.ext.panorama.service.rest;
	exports com.torvibex.app.ext.panorama.trajectory;
	exports com.torvibex.app.ext.panorama.util;
	exports com.torvibex.app.ext.panorama.util.adjustment;
	exports com.torvibex.app.ext.panorama.util.annotation;
	exports com.torvibex.app.ext.panorama.util.annotation.model;
	exports com.torvibex.app.ext.panorama.util.apple;
	exports com.torvibex.app.ext.panorama.util.blurring;
	exports com.torvibex.app.ext.panorama.util.cache;
	exports com.torvibex.app.ext.panorama.util.calibration;
	exports com.torvibex.app.ext.panorama.util.consolidation;
	exports com.torvibex.app.ext.panorama.util.detection;
	exports com.torvibex.app.ext.panorama.util.detection.model;
	exports com.torvibex.app.ext.panorama.util.detection.overlay;
	exports com.torvibex.app.ext.panorama.util.detection.publics;
	exports com.torvibex.app.ext.panorama.util.jpeg;
	exports com.torvibex.app.ext.panorama.util.mesh;
	exports com.torvibex.app.ext.panorama.util.optimize;
	exports com.torvibex.app.ext.panorama.util.orientation;
	exports com.torvibex.app.ext.panorama.util.ortho;
	exports com.torvibex.app.ext.panorama.util.panorama;
	exports com.torvibex.app.ext.panorama.util.planar;
	exports com.torvibex.app.ext.panorama.util.segmentation;
	exports com.torvibex.app.ext.panorama.util.slope;
	exports com.torvibex.app.ext.panorama.util.viewing;
	// Tests
	exports com.torvibex.app.ext.panorama.util.test;
	exports com.torvibex.app.ext.panorama.util.underground;
	exports com.torvibex.app.ext.panorama.util.virtualpanorama;
}
