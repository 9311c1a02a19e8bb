/**
 * Declares the movie maker module, which depends on desktop, core and mapping modules and exports
 * its extension, control, encoder, manager and model packages.
 */
module ext.ind.movie.maker {
	requires java.desktop;

	requires core.tool;
	requires core.orbit;
	requires core.uif;
	requires core.appframework;
	requires ext.ind.mapping;
	requires ext.ind.mobile.mapping;

	exports module_ext_ind_movie_maker;
	exports com.torvibex.app.ext.moviemaker;
	exports com.torvibex.app.ext.moviemaker.control;
	exports com.torvibex.app.ext.moviemaker.encoder;
	exports com.torvibex.app.ext.moviemaker.manager;
	exports com.torvibex.app.ext.moviemaker.model;

	// Registers ModuleResources as this module's ResourceLoader service implementation.
	provides com.torvibex.tool.resource.ResourceLoader with module_ext_ind_movie_maker.ModuleResources;
}
