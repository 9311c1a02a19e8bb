/**
 * The 'Data Convertor' tool is a command line tool that converts, copies
 * and transforms datasets.
 */
module tool.dataconvertor {
  requires java.desktop;
  requires core.tool;
  requires core.toolx;
  requires core.license;
  requires core.orbit;
  requires driver.standard;
  requires core.uif;
  requires core.interactive;
  requires tool.dataconversion;
  exports fennorio;
  exports com.torvibex.app.orbit.dataconvertor;
  exports com.torvibex.app.orbit.tablecopy;
  // Registers the resource loader as a service so ServiceLoader can find it at run time.
  provides com.torvibex.tool.resource.ResourceLoader with fennorio.ModuleResources;
}
