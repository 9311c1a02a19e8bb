/**
 * Exports the Bentley integration packages and offers their resources as a ResourceLoader service.
 * It needs JNA only at compile time, together with the license, tool, UI and storage modules.
 */
module platform.bentley {
   exports com.torvibex.platform.bentley;
   exports com.torvibex.platform.bentley.bci;
   exports com.torvibex.platform.bentley.connectclient;
   exports com.torvibex.platform.bentley.contextshare;
   exports com.torvibex.platform.bentley.ims;
   exports com.torvibex.platform.bentley.product;
   exports com.torvibex.platform.bentley.ulas;
   exports module_platform_bentley;

   provides com.torvibex.tool.resource.ResourceLoader with module_platform_bentley.ModuleResources;

   requires static com.sun.jna;
   requires core.license;
   requires core.tool;
   requires core.toolx;
   requires core.uif;
   requires driver.storage;
   requires java.desktop;
}
