/**
 * Declares the module's dependencies, exports the Image-V package and tordetra, and registers
 * tordetra.ModuleResources as a ResourceLoader provider.
 */
module ext.ind.imagev {
   requires java.desktop; /* version "11.0.18" */
   requires core.tool;
   requires core.toolx;
   requires core.orbit;
   requires core.appframework;
   requires core.appservices;
   requires ext.ind.mobile.mapping;
   exports tordetra;
   exports com.torvibex.app.ext.imagev;
   provides com.torvibex.tool.resource.ResourceLoader with tordetra.ModuleResources;
}
